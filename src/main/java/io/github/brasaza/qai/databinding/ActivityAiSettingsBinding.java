/*
 * Holds typed, non-null references to the views of the R.layout.activity_ai_settings layout, so
 * callers can reach each view without their own lookups. Control runs from either inflate overload
 * into bind. inflate builds the layout tree and may add its root to a parent. bind finds every
 * required child by its R.id and, only if all are found, calls the private constructor, which
 * stores them in public final fields. A bind that meets a missing id throws instead of returning a
 * partial object, so every instance has all of its fields set. getRoot returns the root
 * FrameLayout, which rootLayout also exposes.
 */
package io.github.brasaza.qai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.github.brasaza.qai.R;

/**
 * All fields are final and the only constructor is private, so bind is the single way to get an
 * instance, and its references never change afterwards. One instance belongs to one view tree;
 * binding another tree, even one from the same layout, needs a fresh bind call.
 */
public final class ActivityAiSettingsBinding implements ViewBinding {
  @NonNull public final ImageView btnClose;
  /**
   * A LinearLayout field needs the found view to be a LinearLayout or a subclass. If the view
   * under that id has some other class, the assignment in bind fails with ClassCastException, not
   * with the missing-view exception.
   */
  @NonNull public final LinearLayout cardContext;
  @NonNull public final LinearLayout cardMemory;
  @NonNull public final LinearLayout cardParams;
  @NonNull public final LinearLayout cardProvider;
  @NonNull public final LinearLayout cardSend;
  @NonNull public final LinearLayout cardVision;
  @NonNull public final LinearLayout contentLayout;
  /**
   * The div fields are typed plain View, so any view class under those ids is accepted. Only a
   * missing id can make their lookups fail.
   */
  @NonNull public final View div1;
  @NonNull public final View div2;
  @NonNull public final View div3;
  @NonNull public final View div4;
  @NonNull public final View div5;
  @NonNull public final View divContext1;
  @NonNull public final View divContext2;
  @NonNull public final View divContext3;
  @NonNull public final View divContext4;
  @NonNull public final View divMemory1;
  @NonNull public final View divMemory2;
  @NonNull public final View divMemory3;
  @NonNull public final View divMemory4;
  @NonNull public final View divRoleTemp;
  @NonNull public final View divSend1;
  @NonNull public final View divVision1;
  @NonNull public final View divVision2;
  @NonNull public final View divVision3;
  /**
   * The item layouts are bound separately from the labels, values and arrows declared further
   * down. bind does not check that a label sits inside its item, only that each id exists
   * somewhere under the root.
   */
  @NonNull public final RelativeLayout itemApiKey;
  @NonNull public final RelativeLayout itemBaseUrl;
  @NonNull public final RelativeLayout itemCompressKeepTurns;
  @NonNull public final RelativeLayout itemCompressThreshold;
  @NonNull public final RelativeLayout itemContextCompress;
  @NonNull public final LinearLayout itemContextCountContainer;
  @NonNull public final RelativeLayout itemExcludeCard;
  @NonNull public final RelativeLayout itemExcludeEmoji;
  @NonNull public final RelativeLayout itemExcludeImage;
  @NonNull public final RelativeLayout itemExcludeVoice;
  @NonNull public final RelativeLayout itemManageSessions;
  @NonNull public final RelativeLayout itemModel;
  @NonNull public final RelativeLayout itemMultiChoice;
  @NonNull public final RelativeLayout itemProvider;
  @NonNull public final RelativeLayout itemQuoteOnSend;
  @NonNull public final RelativeLayout itemReasoning;
  @NonNull public final RelativeLayout itemRole;
  @NonNull public final RelativeLayout itemSessionMemory;
  @NonNull public final LinearLayout itemTempContainer;
  @NonNull public final RelativeLayout itemTest;
  @NonNull public final RelativeLayout itemVisionApiKey;
  @NonNull public final RelativeLayout itemVisionBaseUrl;
  @NonNull public final RelativeLayout itemVisionCaption;
  @NonNull public final RelativeLayout itemVisionModel;
  /**
   * Each ImageView field accepts an ImageView or any subclass found under its id. Nothing here
   * sets an image, so what the view shows comes from the layout or from callers.
   */
  @NonNull public final ImageView ivApiKeyArrow;
  @NonNull public final ImageView ivBaseUrlArrow;
  @NonNull public final ImageView ivManageSessionsChevron;
  @NonNull public final ImageView ivModelArrow;
  @NonNull public final ImageView ivProviderArrow;
  @NonNull public final ImageView ivReasoningArrow;
  @NonNull public final ImageView ivRoleArrow;
  @NonNull public final ImageView ivTestArrow;
  @NonNull public final ImageView ivVisionApiKeyArrow;
  @NonNull public final ImageView ivVisionBaseUrlArrow;
  @NonNull public final ImageView ivVisionModelArrow;
  @NonNull public final LinearLayout layoutExcludeOptions;
  @NonNull public final ProgressBar pbTest;
  /**
   * Private backing for getRoot: it is the view passed to bind, and it is the same object as
   * rootLayout, so a change made through either reference affects one view.
   */
  @NonNull private final FrameLayout rootView;
  /**
   * Not looked up like the other fields. bind takes it by casting the root itself, because
   * ViewBindings.findChildViewById searches only below the root and never matches the root's own
   * id.
   */
  @NonNull public final FrameLayout rootLayout;
  /**
   * The binding sets no range, progress or listener on these SeekBars, so their limits and
   * starting positions come from the layout or from callers.
   */
  @NonNull public final SeekBar sbContextCount;
  @NonNull public final SeekBar sbTemp;
  @NonNull public final ScrollView scrollView;
  @NonNull public final View statusBarPlaceholder;
  /**
   * Typed as android.widget.Switch. A layout element under these ids whose class does not extend
   * Switch fails the cast in bind even though a view with that id exists.
   */
  @NonNull public final Switch switchContextCompress;
  @NonNull public final Switch switchExcludeCard;
  @NonNull public final Switch switchExcludeEmoji;
  @NonNull public final Switch switchExcludeImage;
  @NonNull public final Switch switchExcludeVoice;
  @NonNull public final Switch switchMultiChoice;
  @NonNull public final Switch switchQuoteOnSend;
  @NonNull public final Switch switchSessionMemory;
  @NonNull public final Switch switchVisionCaption;
  @NonNull public final RelativeLayout topBar;
  @NonNull public final LinearLayout topBarContainer;
  @NonNull public final View topDivider;
  /**
   * TextView fields also accept subclasses such as EditText or Button, since both extend TextView.
   * The binding reads and writes no text itself.
   */
  @NonNull public final TextView tvApiKeyLabel;
  @NonNull public final TextView tvApiKeyValue;
  @NonNull public final TextView tvBaseUrlLabel;
  @NonNull public final TextView tvBaseUrlValue;
  @NonNull public final TextView tvCompressKeepTurnsLabel;
  @NonNull public final TextView tvCompressKeepTurnsValue;
  @NonNull public final TextView tvCompressThresholdLabel;
  @NonNull public final TextView tvCompressThresholdValue;
  @NonNull public final TextView tvContextCompressDesc;
  @NonNull public final TextView tvContextCompressLabel;
  @NonNull public final TextView tvContextCountLabel;
  @NonNull public final TextView tvContextCountValue;
  @NonNull public final TextView tvExcludeCardLabel;
  @NonNull public final TextView tvExcludeEmojiLabel;
  @NonNull public final TextView tvExcludeImageLabel;
  @NonNull public final TextView tvExcludeVoiceLabel;
  @NonNull public final TextView tvGroup1Title;
  @NonNull public final TextView tvGroup2Title;
  @NonNull public final TextView tvGroup3Title;
  @NonNull public final TextView tvGroup4Title;
  @NonNull public final TextView tvGroupContextTitle;
  @NonNull public final TextView tvGroupVisionTitle;
  @NonNull public final TextView tvManageSessionsLabel;
  @NonNull public final TextView tvModelLabel;
  @NonNull public final TextView tvModelValue;
  @NonNull public final TextView tvMultiChoiceDesc;
  @NonNull public final TextView tvMultiChoiceLabel;
  @NonNull public final TextView tvProviderLabel;
  @NonNull public final TextView tvProviderValue;
  @NonNull public final TextView tvQuoteOnSendLabel;
  @NonNull public final TextView tvReasoningLabel;
  @NonNull public final TextView tvReasoningValue;
  @NonNull public final TextView tvRoleLabel;
  @NonNull public final TextView tvRoleValue;
  @NonNull public final TextView tvSessionMemoryDesc;
  @NonNull public final TextView tvSessionMemoryLabel;
  @NonNull public final TextView tvTempLabel;
  @NonNull public final TextView tvTempValue;
  @NonNull public final TextView tvTestLabel;
  @NonNull public final TextView tvTestStatus;
  @NonNull public final TextView tvTitle;
  @NonNull public final TextView tvVisionApiKeyLabel;
  @NonNull public final TextView tvVisionApiKeyValue;
  @NonNull public final TextView tvVisionBaseUrlLabel;
  @NonNull public final TextView tvVisionBaseUrlValue;
  @NonNull public final TextView tvVisionCaptionDesc;
  @NonNull public final TextView tvVisionCaptionLabel;
  @NonNull public final TextView tvVisionModelLabel;
  @NonNull public final TextView tvVisionModelValue;

  /**
   * Private, so only bind can build an instance, and only after every lookup has been checked. The
   * parameter order must match the argument list at the end of bind exactly. Many neighbouring
   * parameters share a type, such as the View dividers, the RelativeLayout items and the long
   * TextView run. Swapping two of them still compiles and silently binds each field to the other
   * view.
   */
  private ActivityAiSettingsBinding(
      @NonNull FrameLayout rootView,
      @NonNull ImageView btnClose,
      @NonNull LinearLayout cardContext,
      @NonNull LinearLayout cardMemory,
      @NonNull LinearLayout cardParams,
      @NonNull LinearLayout cardProvider,
      @NonNull LinearLayout cardSend,
      @NonNull LinearLayout cardVision,
      @NonNull LinearLayout contentLayout,
      @NonNull View div1,
      @NonNull View div2,
      @NonNull View div3,
      @NonNull View div4,
      @NonNull View div5,
      @NonNull View divContext1,
      @NonNull View divContext2,
      @NonNull View divContext3,
      @NonNull View divContext4,
      @NonNull View divMemory1,
      @NonNull View divMemory2,
      @NonNull View divMemory3,
      @NonNull View divMemory4,
      @NonNull View divRoleTemp,
      @NonNull View divSend1,
      @NonNull View divVision1,
      @NonNull View divVision2,
      @NonNull View divVision3,
      @NonNull RelativeLayout itemApiKey,
      @NonNull RelativeLayout itemBaseUrl,
      @NonNull RelativeLayout itemCompressKeepTurns,
      @NonNull RelativeLayout itemCompressThreshold,
      @NonNull RelativeLayout itemContextCompress,
      @NonNull LinearLayout itemContextCountContainer,
      @NonNull RelativeLayout itemExcludeCard,
      @NonNull RelativeLayout itemExcludeEmoji,
      @NonNull RelativeLayout itemExcludeImage,
      @NonNull RelativeLayout itemExcludeVoice,
      @NonNull RelativeLayout itemManageSessions,
      @NonNull RelativeLayout itemModel,
      @NonNull RelativeLayout itemMultiChoice,
      @NonNull RelativeLayout itemProvider,
      @NonNull RelativeLayout itemQuoteOnSend,
      @NonNull RelativeLayout itemReasoning,
      @NonNull RelativeLayout itemRole,
      @NonNull RelativeLayout itemSessionMemory,
      @NonNull LinearLayout itemTempContainer,
      @NonNull RelativeLayout itemTest,
      @NonNull RelativeLayout itemVisionApiKey,
      @NonNull RelativeLayout itemVisionBaseUrl,
      @NonNull RelativeLayout itemVisionCaption,
      @NonNull RelativeLayout itemVisionModel,
      @NonNull ImageView ivApiKeyArrow,
      @NonNull ImageView ivBaseUrlArrow,
      @NonNull ImageView ivManageSessionsChevron,
      @NonNull ImageView ivModelArrow,
      @NonNull ImageView ivProviderArrow,
      @NonNull ImageView ivReasoningArrow,
      @NonNull ImageView ivRoleArrow,
      @NonNull ImageView ivTestArrow,
      @NonNull ImageView ivVisionApiKeyArrow,
      @NonNull ImageView ivVisionBaseUrlArrow,
      @NonNull ImageView ivVisionModelArrow,
      @NonNull LinearLayout layoutExcludeOptions,
      @NonNull ProgressBar pbTest,
      @NonNull FrameLayout rootLayout,
      @NonNull SeekBar sbContextCount,
      @NonNull SeekBar sbTemp,
      @NonNull ScrollView scrollView,
      @NonNull View statusBarPlaceholder,
      @NonNull Switch switchContextCompress,
      @NonNull Switch switchExcludeCard,
      @NonNull Switch switchExcludeEmoji,
      @NonNull Switch switchExcludeImage,
      @NonNull Switch switchExcludeVoice,
      @NonNull Switch switchMultiChoice,
      @NonNull Switch switchQuoteOnSend,
      @NonNull Switch switchSessionMemory,
      @NonNull Switch switchVisionCaption,
      @NonNull RelativeLayout topBar,
      @NonNull LinearLayout topBarContainer,
      @NonNull View topDivider,
      @NonNull TextView tvApiKeyLabel,
      @NonNull TextView tvApiKeyValue,
      @NonNull TextView tvBaseUrlLabel,
      @NonNull TextView tvBaseUrlValue,
      @NonNull TextView tvCompressKeepTurnsLabel,
      @NonNull TextView tvCompressKeepTurnsValue,
      @NonNull TextView tvCompressThresholdLabel,
      @NonNull TextView tvCompressThresholdValue,
      @NonNull TextView tvContextCompressDesc,
      @NonNull TextView tvContextCompressLabel,
      @NonNull TextView tvContextCountLabel,
      @NonNull TextView tvContextCountValue,
      @NonNull TextView tvExcludeCardLabel,
      @NonNull TextView tvExcludeEmojiLabel,
      @NonNull TextView tvExcludeImageLabel,
      @NonNull TextView tvExcludeVoiceLabel,
      @NonNull TextView tvGroup1Title,
      @NonNull TextView tvGroup2Title,
      @NonNull TextView tvGroup3Title,
      @NonNull TextView tvGroup4Title,
      @NonNull TextView tvGroupContextTitle,
      @NonNull TextView tvGroupVisionTitle,
      @NonNull TextView tvManageSessionsLabel,
      @NonNull TextView tvModelLabel,
      @NonNull TextView tvModelValue,
      @NonNull TextView tvMultiChoiceDesc,
      @NonNull TextView tvMultiChoiceLabel,
      @NonNull TextView tvProviderLabel,
      @NonNull TextView tvProviderValue,
      @NonNull TextView tvQuoteOnSendLabel,
      @NonNull TextView tvReasoningLabel,
      @NonNull TextView tvReasoningValue,
      @NonNull TextView tvRoleLabel,
      @NonNull TextView tvRoleValue,
      @NonNull TextView tvSessionMemoryDesc,
      @NonNull TextView tvSessionMemoryLabel,
      @NonNull TextView tvTempLabel,
      @NonNull TextView tvTempValue,
      @NonNull TextView tvTestLabel,
      @NonNull TextView tvTestStatus,
      @NonNull TextView tvTitle,
      @NonNull TextView tvVisionApiKeyLabel,
      @NonNull TextView tvVisionApiKeyValue,
      @NonNull TextView tvVisionBaseUrlLabel,
      @NonNull TextView tvVisionBaseUrlValue,
      @NonNull TextView tvVisionCaptionDesc,
      @NonNull TextView tvVisionCaptionLabel,
      @NonNull TextView tvVisionModelLabel,
      @NonNull TextView tvVisionModelValue) {
    // bind passes the same object here and as rootLayout: once cast for the first argument, and
    // once as the cast local. The two fields therefore always refer to one view.
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.cardContext = cardContext;
    this.cardMemory = cardMemory;
    this.cardParams = cardParams;
    this.cardProvider = cardProvider;
    this.cardSend = cardSend;
    this.cardVision = cardVision;
    this.contentLayout = contentLayout;
    this.div1 = div1;
    this.div2 = div2;
    this.div3 = div3;
    this.div4 = div4;
    this.div5 = div5;
    this.divContext1 = divContext1;
    this.divContext2 = divContext2;
    this.divContext3 = divContext3;
    this.divContext4 = divContext4;
    this.divMemory1 = divMemory1;
    this.divMemory2 = divMemory2;
    this.divMemory3 = divMemory3;
    this.divMemory4 = divMemory4;
    this.divRoleTemp = divRoleTemp;
    this.divSend1 = divSend1;
    this.divVision1 = divVision1;
    this.divVision2 = divVision2;
    this.divVision3 = divVision3;
    this.itemApiKey = itemApiKey;
    this.itemBaseUrl = itemBaseUrl;
    this.itemCompressKeepTurns = itemCompressKeepTurns;
    this.itemCompressThreshold = itemCompressThreshold;
    this.itemContextCompress = itemContextCompress;
    this.itemContextCountContainer = itemContextCountContainer;
    this.itemExcludeCard = itemExcludeCard;
    this.itemExcludeEmoji = itemExcludeEmoji;
    this.itemExcludeImage = itemExcludeImage;
    this.itemExcludeVoice = itemExcludeVoice;
    this.itemManageSessions = itemManageSessions;
    this.itemModel = itemModel;
    this.itemMultiChoice = itemMultiChoice;
    this.itemProvider = itemProvider;
    this.itemQuoteOnSend = itemQuoteOnSend;
    this.itemReasoning = itemReasoning;
    this.itemRole = itemRole;
    this.itemSessionMemory = itemSessionMemory;
    this.itemTempContainer = itemTempContainer;
    this.itemTest = itemTest;
    this.itemVisionApiKey = itemVisionApiKey;
    this.itemVisionBaseUrl = itemVisionBaseUrl;
    this.itemVisionCaption = itemVisionCaption;
    this.itemVisionModel = itemVisionModel;
    this.ivApiKeyArrow = ivApiKeyArrow;
    this.ivBaseUrlArrow = ivBaseUrlArrow;
    this.ivManageSessionsChevron = ivManageSessionsChevron;
    this.ivModelArrow = ivModelArrow;
    this.ivProviderArrow = ivProviderArrow;
    this.ivReasoningArrow = ivReasoningArrow;
    this.ivRoleArrow = ivRoleArrow;
    this.ivTestArrow = ivTestArrow;
    this.ivVisionApiKeyArrow = ivVisionApiKeyArrow;
    this.ivVisionBaseUrlArrow = ivVisionBaseUrlArrow;
    this.ivVisionModelArrow = ivVisionModelArrow;
    this.layoutExcludeOptions = layoutExcludeOptions;
    this.pbTest = pbTest;
    this.rootLayout = rootLayout;
    this.sbContextCount = sbContextCount;
    this.sbTemp = sbTemp;
    this.scrollView = scrollView;
    this.statusBarPlaceholder = statusBarPlaceholder;
    this.switchContextCompress = switchContextCompress;
    this.switchExcludeCard = switchExcludeCard;
    this.switchExcludeEmoji = switchExcludeEmoji;
    this.switchExcludeImage = switchExcludeImage;
    this.switchExcludeVoice = switchExcludeVoice;
    this.switchMultiChoice = switchMultiChoice;
    this.switchQuoteOnSend = switchQuoteOnSend;
    this.switchSessionMemory = switchSessionMemory;
    this.switchVisionCaption = switchVisionCaption;
    this.topBar = topBar;
    this.topBarContainer = topBarContainer;
    this.topDivider = topDivider;
    this.tvApiKeyLabel = tvApiKeyLabel;
    this.tvApiKeyValue = tvApiKeyValue;
    this.tvBaseUrlLabel = tvBaseUrlLabel;
    this.tvBaseUrlValue = tvBaseUrlValue;
    this.tvCompressKeepTurnsLabel = tvCompressKeepTurnsLabel;
    this.tvCompressKeepTurnsValue = tvCompressKeepTurnsValue;
    this.tvCompressThresholdLabel = tvCompressThresholdLabel;
    this.tvCompressThresholdValue = tvCompressThresholdValue;
    this.tvContextCompressDesc = tvContextCompressDesc;
    this.tvContextCompressLabel = tvContextCompressLabel;
    this.tvContextCountLabel = tvContextCountLabel;
    this.tvContextCountValue = tvContextCountValue;
    this.tvExcludeCardLabel = tvExcludeCardLabel;
    this.tvExcludeEmojiLabel = tvExcludeEmojiLabel;
    this.tvExcludeImageLabel = tvExcludeImageLabel;
    this.tvExcludeVoiceLabel = tvExcludeVoiceLabel;
    this.tvGroup1Title = tvGroup1Title;
    this.tvGroup2Title = tvGroup2Title;
    this.tvGroup3Title = tvGroup3Title;
    this.tvGroup4Title = tvGroup4Title;
    this.tvGroupContextTitle = tvGroupContextTitle;
    this.tvGroupVisionTitle = tvGroupVisionTitle;
    this.tvManageSessionsLabel = tvManageSessionsLabel;
    this.tvModelLabel = tvModelLabel;
    this.tvModelValue = tvModelValue;
    this.tvMultiChoiceDesc = tvMultiChoiceDesc;
    this.tvMultiChoiceLabel = tvMultiChoiceLabel;
    this.tvProviderLabel = tvProviderLabel;
    this.tvProviderValue = tvProviderValue;
    this.tvQuoteOnSendLabel = tvQuoteOnSendLabel;
    this.tvReasoningLabel = tvReasoningLabel;
    this.tvReasoningValue = tvReasoningValue;
    this.tvRoleLabel = tvRoleLabel;
    this.tvRoleValue = tvRoleValue;
    this.tvSessionMemoryDesc = tvSessionMemoryDesc;
    this.tvSessionMemoryLabel = tvSessionMemoryLabel;
    this.tvTempLabel = tvTempLabel;
    this.tvTempValue = tvTempValue;
    this.tvTestLabel = tvTestLabel;
    this.tvTestStatus = tvTestStatus;
    this.tvTitle = tvTitle;
    this.tvVisionApiKeyLabel = tvVisionApiKeyLabel;
    this.tvVisionApiKeyValue = tvVisionApiKeyValue;
    this.tvVisionBaseUrlLabel = tvVisionBaseUrlLabel;
    this.tvVisionBaseUrlValue = tvVisionBaseUrlValue;
    this.tvVisionCaptionDesc = tvVisionCaptionDesc;
    this.tvVisionCaptionLabel = tvVisionCaptionLabel;
    this.tvVisionModelLabel = tvVisionModelLabel;
    this.tvVisionModelValue = tvVisionModelValue;
  }

  /**
   * Satisfies ViewBinding with the narrower FrameLayout return type, so callers can use
   * FrameLayout methods without a cast. With the one-argument inflate this root is not yet
   * attached to any parent, so the caller must place it, for example with setContentView or
   * addView.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Uses parent only as the source of layout params, then attaches by hand if asked.
   * LayoutInflater with attachToRoot true would return parent instead of the inflated root, and
   * bind needs the inflated root, so attaching is done as a separate step. When attachToParent is
   * true, parent must be non-null or addView throws NullPointerException. With false, parent may
   * be null.
   */
  @NonNull
  public static ActivityAiSettingsBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The false here is fixed whatever attachToParent says. With a non-null parent, the inflater
    // still creates the root's layout params from the parent's type, so the root keeps the width
    // and height given in its XML.
    View root = inflater.inflate(R.layout.activity_ai_settings, parent, false);
    if (attachToParent) {
      // addView uses the params set during inflate, so the root is sized by parent's rules without
      // further setup.
      parent.addView(root);
    }
    // bind runs after attaching. If it throws, a root inflated with attachToParent true has
    // already been added to parent; the exception propagates and no binding is returned.
    return bind(root);
  }

  /**
   * Works on any view tree that already holds this layout's ids, not only one made by inflate. The
   * root must be a FrameLayout, and each required id must appear somewhere below it. Lookups run
   * in field order and stop at the first missing id, so when several views are missing only the
   * earliest in this order is reported. Example: if cardMemory and tvTitle are both absent, the
   * lookups for btnClose, cardContext and cardMemory run, the third returns null, and the message
   * names cardMemory.
   */
  @NonNull
  public static ActivityAiSettingsBinding bind(@NonNull View rootView) {
    // Each lookup that fails leaves the block with its id still in `id`, so it can be reported.
    int id;
    // A labeled block, not a loop. break missingId jumps straight past the block to the throw,
    // while success leaves through the return inside the block, so the throw is reached only after
    // a failed lookup. The locals declared inside go out of scope at the break, which is why id is
    // declared before the block.
    missingId: {
      // If rootView is not a ViewGroup, or has no children, findChildViewById returns null here.
      // So for a leaf root or an empty root, this first lookup is the one the message names.
      id = R.id.btnClose;
      // findChildViewById calls findViewById on each direct child in turn and returns the first
      // hit. When two views share an id, the one earlier in depth-first child order is bound and
      // the other cannot be reached through this binding.
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      // Null means the id is not anywhere below the root. The check is made for every view,
      // because otherwise a field would hold null behind its @NonNull mark.
      if (btnClose == null) {
        break missingId;
      }

      // The finder's generic return type lets the result be assigned straight to LinearLayout. The
      // cast is inserted at this assignment, so a view of another class under R.id.cardContext
      // throws ClassCastException here, before the null check is reached.
      id = R.id.cardContext;
      LinearLayout cardContext = ViewBindings.findChildViewById(rootView, id);
      if (cardContext == null) {
        break missingId;
      }

      // Only null results leave through break. Any exception raised by an earlier lookup, such as
      // a class mismatch, propagates out of bind directly, and the missing-view message is never
      // built.
      id = R.id.cardMemory;
      LinearLayout cardMemory = ViewBindings.findChildViewById(rootView, id);
      if (cardMemory == null) {
        break missingId;
      }

      id = R.id.cardParams;
      LinearLayout cardParams = ViewBindings.findChildViewById(rootView, id);
      if (cardParams == null) {
        break missingId;
      }

      id = R.id.cardProvider;
      LinearLayout cardProvider = ViewBindings.findChildViewById(rootView, id);
      if (cardProvider == null) {
        break missingId;
      }

      id = R.id.cardSend;
      LinearLayout cardSend = ViewBindings.findChildViewById(rootView, id);
      if (cardSend == null) {
        break missingId;
      }

      id = R.id.cardVision;
      LinearLayout cardVision = ViewBindings.findChildViewById(rootView, id);
      if (cardVision == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // View-typed lookups like this one cannot fail on class, only on absence, so changing the
      // element class of a divider in the layout needs no change here.
      id = R.id.div1;
      View div1 = ViewBindings.findChildViewById(rootView, id);
      if (div1 == null) {
        break missingId;
      }

      id = R.id.div2;
      View div2 = ViewBindings.findChildViewById(rootView, id);
      if (div2 == null) {
        break missingId;
      }

      id = R.id.div3;
      View div3 = ViewBindings.findChildViewById(rootView, id);
      if (div3 == null) {
        break missingId;
      }

      id = R.id.div4;
      View div4 = ViewBindings.findChildViewById(rootView, id);
      if (div4 == null) {
        break missingId;
      }

      id = R.id.div5;
      View div5 = ViewBindings.findChildViewById(rootView, id);
      if (div5 == null) {
        break missingId;
      }

      id = R.id.divContext1;
      View divContext1 = ViewBindings.findChildViewById(rootView, id);
      if (divContext1 == null) {
        break missingId;
      }

      id = R.id.divContext2;
      View divContext2 = ViewBindings.findChildViewById(rootView, id);
      if (divContext2 == null) {
        break missingId;
      }

      id = R.id.divContext3;
      View divContext3 = ViewBindings.findChildViewById(rootView, id);
      if (divContext3 == null) {
        break missingId;
      }

      id = R.id.divContext4;
      View divContext4 = ViewBindings.findChildViewById(rootView, id);
      if (divContext4 == null) {
        break missingId;
      }

      // divMemory1 to divMemory4 are looked up independently. Finding one says nothing about its
      // siblings, and each may sit anywhere in the tree.
      id = R.id.divMemory1;
      View divMemory1 = ViewBindings.findChildViewById(rootView, id);
      if (divMemory1 == null) {
        break missingId;
      }

      id = R.id.divMemory2;
      View divMemory2 = ViewBindings.findChildViewById(rootView, id);
      if (divMemory2 == null) {
        break missingId;
      }

      id = R.id.divMemory3;
      View divMemory3 = ViewBindings.findChildViewById(rootView, id);
      if (divMemory3 == null) {
        break missingId;
      }

      id = R.id.divMemory4;
      View divMemory4 = ViewBindings.findChildViewById(rootView, id);
      if (divMemory4 == null) {
        break missingId;
      }

      id = R.id.divRoleTemp;
      View divRoleTemp = ViewBindings.findChildViewById(rootView, id);
      if (divRoleTemp == null) {
        break missingId;
      }

      id = R.id.divSend1;
      View divSend1 = ViewBindings.findChildViewById(rootView, id);
      if (divSend1 == null) {
        break missingId;
      }

      id = R.id.divVision1;
      View divVision1 = ViewBindings.findChildViewById(rootView, id);
      if (divVision1 == null) {
        break missingId;
      }

      id = R.id.divVision2;
      View divVision2 = ViewBindings.findChildViewById(rootView, id);
      if (divVision2 == null) {
        break missingId;
      }

      id = R.id.divVision3;
      View divVision3 = ViewBindings.findChildViewById(rootView, id);
      if (divVision3 == null) {
        break missingId;
      }

      // Each lookup searches the whole tree again, starting from the root's first child. The
      // finder keeps no position, so the order of these blocks affects only which missing id is
      // reported, not which view is found.
      id = R.id.itemApiKey;
      RelativeLayout itemApiKey = ViewBindings.findChildViewById(rootView, id);
      if (itemApiKey == null) {
        break missingId;
      }

      id = R.id.itemBaseUrl;
      RelativeLayout itemBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (itemBaseUrl == null) {
        break missingId;
      }

      id = R.id.itemCompressKeepTurns;
      RelativeLayout itemCompressKeepTurns = ViewBindings.findChildViewById(rootView, id);
      if (itemCompressKeepTurns == null) {
        break missingId;
      }

      id = R.id.itemCompressThreshold;
      RelativeLayout itemCompressThreshold = ViewBindings.findChildViewById(rootView, id);
      if (itemCompressThreshold == null) {
        break missingId;
      }

      id = R.id.itemContextCompress;
      RelativeLayout itemContextCompress = ViewBindings.findChildViewById(rootView, id);
      if (itemContextCompress == null) {
        break missingId;
      }

      // Unlike the neighbouring RelativeLayout items, this one is typed LinearLayout, as is
      // itemTempContainer below. Changing the element class of either in the layout means changing
      // the field, the constructor parameter and this local together.
      id = R.id.itemContextCountContainer;
      LinearLayout itemContextCountContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContextCountContainer == null) {
        break missingId;
      }

      id = R.id.itemExcludeCard;
      RelativeLayout itemExcludeCard = ViewBindings.findChildViewById(rootView, id);
      if (itemExcludeCard == null) {
        break missingId;
      }

      id = R.id.itemExcludeEmoji;
      RelativeLayout itemExcludeEmoji = ViewBindings.findChildViewById(rootView, id);
      if (itemExcludeEmoji == null) {
        break missingId;
      }

      id = R.id.itemExcludeImage;
      RelativeLayout itemExcludeImage = ViewBindings.findChildViewById(rootView, id);
      if (itemExcludeImage == null) {
        break missingId;
      }

      id = R.id.itemExcludeVoice;
      RelativeLayout itemExcludeVoice = ViewBindings.findChildViewById(rootView, id);
      if (itemExcludeVoice == null) {
        break missingId;
      }

      // Lookups only read the tree and change nothing on the views. A failure part way through
      // leaves the hierarchy as it was; only the binding object is not created.
      id = R.id.itemManageSessions;
      RelativeLayout itemManageSessions = ViewBindings.findChildViewById(rootView, id);
      if (itemManageSessions == null) {
        break missingId;
      }

      id = R.id.itemModel;
      RelativeLayout itemModel = ViewBindings.findChildViewById(rootView, id);
      if (itemModel == null) {
        break missingId;
      }

      id = R.id.itemMultiChoice;
      RelativeLayout itemMultiChoice = ViewBindings.findChildViewById(rootView, id);
      if (itemMultiChoice == null) {
        break missingId;
      }

      id = R.id.itemProvider;
      RelativeLayout itemProvider = ViewBindings.findChildViewById(rootView, id);
      if (itemProvider == null) {
        break missingId;
      }

      id = R.id.itemQuoteOnSend;
      RelativeLayout itemQuoteOnSend = ViewBindings.findChildViewById(rootView, id);
      if (itemQuoteOnSend == null) {
        break missingId;
      }

      id = R.id.itemReasoning;
      RelativeLayout itemReasoning = ViewBindings.findChildViewById(rootView, id);
      if (itemReasoning == null) {
        break missingId;
      }

      id = R.id.itemRole;
      RelativeLayout itemRole = ViewBindings.findChildViewById(rootView, id);
      if (itemRole == null) {
        break missingId;
      }

      id = R.id.itemSessionMemory;
      RelativeLayout itemSessionMemory = ViewBindings.findChildViewById(rootView, id);
      if (itemSessionMemory == null) {
        break missingId;
      }

      id = R.id.itemTempContainer;
      LinearLayout itemTempContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemTempContainer == null) {
        break missingId;
      }

      id = R.id.itemTest;
      RelativeLayout itemTest = ViewBindings.findChildViewById(rootView, id);
      if (itemTest == null) {
        break missingId;
      }

      id = R.id.itemVisionApiKey;
      RelativeLayout itemVisionApiKey = ViewBindings.findChildViewById(rootView, id);
      if (itemVisionApiKey == null) {
        break missingId;
      }

      id = R.id.itemVisionBaseUrl;
      RelativeLayout itemVisionBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (itemVisionBaseUrl == null) {
        break missingId;
      }

      id = R.id.itemVisionCaption;
      RelativeLayout itemVisionCaption = ViewBindings.findChildViewById(rootView, id);
      if (itemVisionCaption == null) {
        break missingId;
      }

      id = R.id.itemVisionModel;
      RelativeLayout itemVisionModel = ViewBindings.findChildViewById(rootView, id);
      if (itemVisionModel == null) {
        break missingId;
      }

      id = R.id.ivApiKeyArrow;
      ImageView ivApiKeyArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivApiKeyArrow == null) {
        break missingId;
      }

      id = R.id.ivBaseUrlArrow;
      ImageView ivBaseUrlArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivBaseUrlArrow == null) {
        break missingId;
      }

      id = R.id.ivManageSessionsChevron;
      ImageView ivManageSessionsChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivManageSessionsChevron == null) {
        break missingId;
      }

      // The arrow and chevron ImageViews are bound separately from their items. The binding does
      // not tie an arrow to the row it appears in, so moving one into another row still binds.
      id = R.id.ivModelArrow;
      ImageView ivModelArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivModelArrow == null) {
        break missingId;
      }

      id = R.id.ivProviderArrow;
      ImageView ivProviderArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivProviderArrow == null) {
        break missingId;
      }

      id = R.id.ivReasoningArrow;
      ImageView ivReasoningArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivReasoningArrow == null) {
        break missingId;
      }

      id = R.id.ivRoleArrow;
      ImageView ivRoleArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivRoleArrow == null) {
        break missingId;
      }

      id = R.id.ivTestArrow;
      ImageView ivTestArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivTestArrow == null) {
        break missingId;
      }

      id = R.id.ivVisionApiKeyArrow;
      ImageView ivVisionApiKeyArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivVisionApiKeyArrow == null) {
        break missingId;
      }

      id = R.id.ivVisionBaseUrlArrow;
      ImageView ivVisionBaseUrlArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivVisionBaseUrlArrow == null) {
        break missingId;
      }

      id = R.id.ivVisionModelArrow;
      ImageView ivVisionModelArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivVisionModelArrow == null) {
        break missingId;
      }

      // Bound on its own even though each itemExclude row and its Switch are also bound directly.
      // Changing this container through the field leaves those row references valid.
      id = R.id.layoutExcludeOptions;
      LinearLayout layoutExcludeOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutExcludeOptions == null) {
        break missingId;
      }

      // ProgressBar also accepts a SeekBar, since SeekBar extends ProgressBar. The reverse does
      // not hold for the SeekBar lookups below, which need a SeekBar or a subclass.
      id = R.id.pbTest;
      ProgressBar pbTest = ViewBindings.findChildViewById(rootView, id);
      if (pbTest == null) {
        break missingId;
      }

      // Runs only after every earlier lookup has succeeded. A root that is a ViewGroup but not a
      // FrameLayout fails here with ClassCastException rather than the missing-view exception. The
      // cast at the constructor call repeats this on the same object.
      FrameLayout rootLayout = (FrameLayout) rootView;

      // Lookups resume after the cast. rootLayout has no id check, so the root's own id plays no
      // part in whether bind succeeds.
      id = R.id.sbContextCount;
      SeekBar sbContextCount = ViewBindings.findChildViewById(rootView, id);
      if (sbContextCount == null) {
        break missingId;
      }

      id = R.id.sbTemp;
      SeekBar sbTemp = ViewBindings.findChildViewById(rootView, id);
      if (sbTemp == null) {
        break missingId;
      }

      // The scroll container is found by id like any other child. Views inside it are found
      // through the same search from the root, not through this reference.
      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.statusBarPlaceholder;
      View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (statusBarPlaceholder == null) {
        break missingId;
      }

      // The binding reads no checked state and sets no listener on any Switch, so initial values
      // and reactions come from the layout or from callers.
      id = R.id.switchContextCompress;
      Switch switchContextCompress = ViewBindings.findChildViewById(rootView, id);
      if (switchContextCompress == null) {
        break missingId;
      }

      id = R.id.switchExcludeCard;
      Switch switchExcludeCard = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeCard == null) {
        break missingId;
      }

      id = R.id.switchExcludeEmoji;
      Switch switchExcludeEmoji = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeEmoji == null) {
        break missingId;
      }

      id = R.id.switchExcludeImage;
      Switch switchExcludeImage = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeImage == null) {
        break missingId;
      }

      id = R.id.switchExcludeVoice;
      Switch switchExcludeVoice = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeVoice == null) {
        break missingId;
      }

      id = R.id.switchMultiChoice;
      Switch switchMultiChoice = ViewBindings.findChildViewById(rootView, id);
      if (switchMultiChoice == null) {
        break missingId;
      }

      id = R.id.switchQuoteOnSend;
      Switch switchQuoteOnSend = ViewBindings.findChildViewById(rootView, id);
      if (switchQuoteOnSend == null) {
        break missingId;
      }

      id = R.id.switchSessionMemory;
      Switch switchSessionMemory = ViewBindings.findChildViewById(rootView, id);
      if (switchSessionMemory == null) {
        break missingId;
      }

      id = R.id.switchVisionCaption;
      Switch switchVisionCaption = ViewBindings.findChildViewById(rootView, id);
      if (switchVisionCaption == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topBarContainer;
      LinearLayout topBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (topBarContainer == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // TextView lookups make up most of the remaining blocks, and each follows the same find,
      // null check and break pattern. Adding a view needs one more block here, a field, a
      // constructor parameter, and an argument in the matching position of the final call.
      id = R.id.tvApiKeyLabel;
      TextView tvApiKeyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvApiKeyLabel == null) {
        break missingId;
      }

      id = R.id.tvApiKeyValue;
      TextView tvApiKeyValue = ViewBindings.findChildViewById(rootView, id);
      if (tvApiKeyValue == null) {
        break missingId;
      }

      id = R.id.tvBaseUrlLabel;
      TextView tvBaseUrlLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBaseUrlLabel == null) {
        break missingId;
      }

      id = R.id.tvBaseUrlValue;
      TextView tvBaseUrlValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBaseUrlValue == null) {
        break missingId;
      }

      // Labels and values come in pairs such as tvCompressKeepTurnsLabel and
      // tvCompressKeepTurnsValue, but each is a separate lookup. A layout that carries one without
      // the other fails on the missing one.
      id = R.id.tvCompressKeepTurnsLabel;
      TextView tvCompressKeepTurnsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressKeepTurnsLabel == null) {
        break missingId;
      }

      id = R.id.tvCompressKeepTurnsValue;
      TextView tvCompressKeepTurnsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressKeepTurnsValue == null) {
        break missingId;
      }

      id = R.id.tvCompressThresholdLabel;
      TextView tvCompressThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressThresholdLabel == null) {
        break missingId;
      }

      id = R.id.tvCompressThresholdValue;
      TextView tvCompressThresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressThresholdValue == null) {
        break missingId;
      }

      id = R.id.tvContextCompressDesc;
      TextView tvContextCompressDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvContextCompressDesc == null) {
        break missingId;
      }

      id = R.id.tvContextCompressLabel;
      TextView tvContextCompressLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvContextCompressLabel == null) {
        break missingId;
      }

      id = R.id.tvContextCountLabel;
      TextView tvContextCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvContextCountLabel == null) {
        break missingId;
      }

      id = R.id.tvContextCountValue;
      TextView tvContextCountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvContextCountValue == null) {
        break missingId;
      }

      id = R.id.tvExcludeCardLabel;
      TextView tvExcludeCardLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExcludeCardLabel == null) {
        break missingId;
      }

      id = R.id.tvExcludeEmojiLabel;
      TextView tvExcludeEmojiLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExcludeEmojiLabel == null) {
        break missingId;
      }

      id = R.id.tvExcludeImageLabel;
      TextView tvExcludeImageLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExcludeImageLabel == null) {
        break missingId;
      }

      id = R.id.tvExcludeVoiceLabel;
      TextView tvExcludeVoiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExcludeVoiceLabel == null) {
        break missingId;
      }

      // tvGroup1Title to tvGroup4Title are bound alongside tvGroupContextTitle and
      // tvGroupVisionTitle with no link between them. The numbers in the names imply no order that
      // bind checks.
      id = R.id.tvGroup1Title;
      TextView tvGroup1Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup1Title == null) {
        break missingId;
      }

      id = R.id.tvGroup2Title;
      TextView tvGroup2Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup2Title == null) {
        break missingId;
      }

      id = R.id.tvGroup3Title;
      TextView tvGroup3Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup3Title == null) {
        break missingId;
      }

      id = R.id.tvGroup4Title;
      TextView tvGroup4Title = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup4Title == null) {
        break missingId;
      }

      id = R.id.tvGroupContextTitle;
      TextView tvGroupContextTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupContextTitle == null) {
        break missingId;
      }

      id = R.id.tvGroupVisionTitle;
      TextView tvGroupVisionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupVisionTitle == null) {
        break missingId;
      }

      id = R.id.tvManageSessionsLabel;
      TextView tvManageSessionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvManageSessionsLabel == null) {
        break missingId;
      }

      id = R.id.tvModelLabel;
      TextView tvModelLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvModelLabel == null) {
        break missingId;
      }

      id = R.id.tvModelValue;
      TextView tvModelValue = ViewBindings.findChildViewById(rootView, id);
      if (tvModelValue == null) {
        break missingId;
      }

      id = R.id.tvMultiChoiceDesc;
      TextView tvMultiChoiceDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvMultiChoiceDesc == null) {
        break missingId;
      }

      id = R.id.tvMultiChoiceLabel;
      TextView tvMultiChoiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMultiChoiceLabel == null) {
        break missingId;
      }

      id = R.id.tvProviderLabel;
      TextView tvProviderLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderLabel == null) {
        break missingId;
      }

      id = R.id.tvProviderValue;
      TextView tvProviderValue = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderValue == null) {
        break missingId;
      }

      id = R.id.tvQuoteOnSendLabel;
      TextView tvQuoteOnSendLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvQuoteOnSendLabel == null) {
        break missingId;
      }

      id = R.id.tvReasoningLabel;
      TextView tvReasoningLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvReasoningLabel == null) {
        break missingId;
      }

      id = R.id.tvReasoningValue;
      TextView tvReasoningValue = ViewBindings.findChildViewById(rootView, id);
      if (tvReasoningValue == null) {
        break missingId;
      }

      id = R.id.tvRoleLabel;
      TextView tvRoleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleLabel == null) {
        break missingId;
      }

      id = R.id.tvRoleValue;
      TextView tvRoleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleValue == null) {
        break missingId;
      }

      id = R.id.tvSessionMemoryDesc;
      TextView tvSessionMemoryDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionMemoryDesc == null) {
        break missingId;
      }

      id = R.id.tvSessionMemoryLabel;
      TextView tvSessionMemoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionMemoryLabel == null) {
        break missingId;
      }

      id = R.id.tvTempLabel;
      TextView tvTempLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTempLabel == null) {
        break missingId;
      }

      id = R.id.tvTempValue;
      TextView tvTempValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTempValue == null) {
        break missingId;
      }

      id = R.id.tvTestLabel;
      TextView tvTestLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTestLabel == null) {
        break missingId;
      }

      id = R.id.tvTestStatus;
      TextView tvTestStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTestStatus == null) {
        break missingId;
      }

      // tvTitle is searched among the root's children like every other view. Its place in the top
      // bar or elsewhere does not matter to the lookup.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVisionApiKeyLabel;
      TextView tvVisionApiKeyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionApiKeyLabel == null) {
        break missingId;
      }

      id = R.id.tvVisionApiKeyValue;
      TextView tvVisionApiKeyValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionApiKeyValue == null) {
        break missingId;
      }

      id = R.id.tvVisionBaseUrlLabel;
      TextView tvVisionBaseUrlLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionBaseUrlLabel == null) {
        break missingId;
      }

      id = R.id.tvVisionBaseUrlValue;
      TextView tvVisionBaseUrlValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionBaseUrlValue == null) {
        break missingId;
      }

      id = R.id.tvVisionCaptionDesc;
      TextView tvVisionCaptionDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionCaptionDesc == null) {
        break missingId;
      }

      id = R.id.tvVisionCaptionLabel;
      TextView tvVisionCaptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionCaptionLabel == null) {
        break missingId;
      }

      id = R.id.tvVisionModelLabel;
      TextView tvVisionModelLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionModelLabel == null) {
        break missingId;
      }

      // The last lookup. Reaching the return below proves that every field except rootLayout was
      // found, and rootLayout already came from the cast.
      id = R.id.tvVisionModelValue;
      TextView tvVisionModelValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVisionModelValue == null) {
        break missingId;
      }

      // Passes rootView cast again for the root slot and rootLayout separately, so both
      // constructor slots receive one object. The arguments follow the field order and must stay
      // aligned with the constructor's parameters.
      return new ActivityAiSettingsBinding((FrameLayout) rootView, btnClose, cardContext,
          cardMemory, cardParams, cardProvider, cardSend, cardVision, contentLayout, div1, div2,
          div3, div4, div5, divContext1, divContext2, divContext3, divContext4, divMemory1,
          divMemory2, divMemory3, divMemory4, divRoleTemp, divSend1, divVision1, divVision2,
          divVision3, itemApiKey, itemBaseUrl, itemCompressKeepTurns, itemCompressThreshold,
          itemContextCompress, itemContextCountContainer, itemExcludeCard, itemExcludeEmoji,
          itemExcludeImage, itemExcludeVoice, itemManageSessions, itemModel, itemMultiChoice,
          itemProvider, itemQuoteOnSend, itemReasoning, itemRole, itemSessionMemory,
          itemTempContainer, itemTest, itemVisionApiKey, itemVisionBaseUrl, itemVisionCaption,
          itemVisionModel, ivApiKeyArrow, ivBaseUrlArrow, ivManageSessionsChevron, ivModelArrow,
          ivProviderArrow, ivReasoningArrow, ivRoleArrow, ivTestArrow, ivVisionApiKeyArrow,
          ivVisionBaseUrlArrow, ivVisionModelArrow, layoutExcludeOptions, pbTest, rootLayout,
          sbContextCount, sbTemp, scrollView, statusBarPlaceholder, switchContextCompress,
          switchExcludeCard, switchExcludeEmoji, switchExcludeImage, switchExcludeVoice,
          switchMultiChoice, switchQuoteOnSend, switchSessionMemory, switchVisionCaption, topBar,
          topBarContainer, topDivider, tvApiKeyLabel, tvApiKeyValue, tvBaseUrlLabel,
          tvBaseUrlValue, tvCompressKeepTurnsLabel, tvCompressKeepTurnsValue,
          tvCompressThresholdLabel, tvCompressThresholdValue, tvContextCompressDesc,
          tvContextCompressLabel, tvContextCountLabel, tvContextCountValue, tvExcludeCardLabel,
          tvExcludeEmojiLabel, tvExcludeImageLabel, tvExcludeVoiceLabel, tvGroup1Title,
          tvGroup2Title, tvGroup3Title, tvGroup4Title, tvGroupContextTitle, tvGroupVisionTitle,
          tvManageSessionsLabel, tvModelLabel, tvModelValue, tvMultiChoiceDesc, tvMultiChoiceLabel,
          tvProviderLabel, tvProviderValue, tvQuoteOnSendLabel, tvReasoningLabel, tvReasoningValue,
          tvRoleLabel, tvRoleValue, tvSessionMemoryDesc, tvSessionMemoryLabel, tvTempLabel,
          tvTempValue, tvTestLabel, tvTestStatus, tvTitle, tvVisionApiKeyLabel,
          tvVisionApiKeyValue, tvVisionBaseUrlLabel, tvVisionBaseUrlValue, tvVisionCaptionDesc,
          tvVisionCaptionLabel, tvVisionModelLabel, tvVisionModelValue);
    }
    // Reached only through break missingId, with id still holding the resource of the failed
    // lookup. getResourceName turns it into a package:type/entry string, for example ending in
    // id/tvTitle for the tvTitle block. It throws Resources.NotFoundException instead if
    // rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view instead of returning null, so callers of bind and inflate never
    // receive a partly filled binding and need no null check. Catching this exception is the only
    // way to go on after a layout that lacks a required id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
