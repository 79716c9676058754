package com.mivivio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Help panel that slides up over the activity content, below the action bar. It shows optional
 * screen-specific help and general help text. In both, emails, phone numbers, URLs and "call N"
 * numbers are made tappable.
 */
public class HelpSlider {
  // patterns
  private static final String PATTERN_SHORT_NUMBER = "(call)\\s[0-9]+";
  private static final String PREFIX_TELEPHONE = "tel:";
  private static final String EMAIL_TYPE = "plain/text";
  
  private Activity activity;
  private View helpSlider;
  private LinearLayout ll_fragmentTextHolder;
  private LinearLayout helpText;
  private ViewGroup content;
  private FrameLayout parent;
  /**
   * Static, so it is shared by every instance and overwritten by each createHelpSlider call.
   */
  private static int actionBarHeight;

  private float screenHeight;
  /**
   * Y position the last animation ended at. The next animation starts here, so the panel moves on
   * from where it was. It starts at screenHeight, which is fully hidden.
   */
  private float oldYValue;

  private boolean helpSliderShown;

  public HelpSlider(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Creates the help slider
   */
  public void createHelpSlider(int fragmentHelpResource) {
    // get the layout/view objects
    LayoutInflater inflater = ((LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    helpSlider = inflater.inflate(R.layout.help_slider, null);
    TextView t_header = (TextView) helpSlider.findViewById(R.id.header);
    ll_fragmentTextHolder = (LinearLayout) helpSlider
        .findViewById(R.id.fragment_text);
    TextView t_version = (TextView) helpSlider.findViewById(R.id.version);

    PackageInfo pInfo;
    // Stays empty if the package lookup fails, so the label then reads just "v".
    String versionName = "";
    try {
      pInfo = activity.getPackageManager().getPackageInfo(
          activity.getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    t_version.setText("v" + versionName);

    // if there is no help for this fragment don't display the layout for it
    if (fragmentHelpResource != -1) {
      // get the help specific to this fragment
      LinearLayout ll_fragmentText = (LinearLayout) inflater.inflate(
          fragmentHelpResource, null);
      format(ll_fragmentText);

      // add the help for this fragment
      ll_fragmentTextHolder.addView(ll_fragmentText);

      t_header.setVisibility(View.VISIBLE);
      ll_fragmentTextHolder.setVisibility(View.VISIBLE);
    } else {
      t_header.setVisibility(View.GONE);
      ll_fragmentTextHolder.setVisibility(View.GONE);
    }

    LinearLayout ll_text = (LinearLayout) helpSlider.findViewById(R.id.text);

    // get the layout for the text
    helpText = (LinearLayout) inflater.inflate(R.layout.help_slider_text, null);
    format(helpText);
    
    // add help text
    ll_text.addView(helpText);

    // get the actionbar height
    TypedValue tv = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
        true);
    // The slider's top margin equals this height, so the panel sits just below the action bar.
    actionBarHeight = activity.getResources().getDimensionPixelSize(
        tv.resourceId);

    // apply layout params
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
    params.setMargins(0, actionBarHeight, 0, 0);
    helpSlider.setLayoutParams(params);

    helpSlider.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
      }
    });

    // get the content/parent from the activity, formatted slightly differently based on the api level
    try {
      // The view holding android.R.id.content differs by window layout. First try its parent as a
      // LinearLayout. If that cast fails, use the content view itself below API 18 and its parent
      // from API 18 on.
      content = ((LinearLayout) activity.findViewById(android.R.id.content).getParent());  
    } catch(ClassCastException e) {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        content = ((ViewGroup) activity.findViewById(android.R.id.content));
      } else {
        content = ((ViewGroup) activity.findViewById(android.R.id.content).getParent());
      }
    }
    // The slider must go into a FrameLayout to overlay the content. If content sits in a
    // LinearLayout, a new FrameLayout is inserted at index 0 and content is moved into it, so it
    // keeps the first position. Any other parent type throws here.
    try {
      parent = ((FrameLayout)content.getParent());
    } catch(ClassCastException e) {
      LinearLayout realParent = (LinearLayout)content.getParent();
      parent = new FrameLayout(activity);
      realParent.addView(parent, 0);
      realParent.removeView(content);
      parent.addView(content);
    }
    
    parent.addView(helpSlider);

    // initially slide the help view out of view (below the viewport)
    TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, 0,
        Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1,
        Animation.RELATIVE_TO_SELF, 1);
    ta.setFillAfter(true);
    helpSlider.startAnimation(ta);

    // get the screen dimensions
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    screenHeight = displayMetrics.heightPixels;

    // Full display height in pixels, used as the hidden position by hide().
    oldYValue = screenHeight;
  }

  /**
   * Returns whether or not this is currently displaying/shown
   */
  public boolean isShowing() {
    return helpSliderShown;
  }

  /**
   * Slides the help view up if necessary.
   */
  public void checkEnabled() {
    // Used to restore an open panel without animation, for example after the slider is rebuilt.
    if (helpSliderShown) {
      show(false);
    }
  }

  /**
   * Slides the help view up to the correct position
   * 
   * @param animate
   *          whether or not to animate this sliding action
   */
  public void show(boolean animate) {
    // Ends at 1 with no fillAfter, so the panel settles at its laid-out position under the action
    // bar. With animate false nothing moves and only the state changes.
    TranslateAnimation ta = new TranslateAnimation(0, 0, oldYValue, 1);
    ta.setDuration(500);

    if (animate) {
      helpSlider.startAnimation(ta);
    }
    // Records the resting Y so a following drag starts from the open position.
    oldYValue = actionBarHeight;
    helpSliderShown = true;
  }

  /**
   * Shows the help view to the exact Y value indicated
   * @param toYValue the Y coordinate to slide to
   */
  public void showWhileDragged(float toYValue) {
    // Each drag step animates from the previous Y to the new one. fillAfter holds the panel at the
    // drag point.
    TranslateAnimation ta = new TranslateAnimation(0, 0, oldYValue, toYValue);
    ta.setFillAfter(true);
    ta.setDuration(500);

    helpSlider.startAnimation(ta);

    oldYValue = toYValue;
  }

  /**
   * Snaps the help view either to the top or bottom of the screen depending on the current Y value
   * @param yValue the current Y value
   */
  public void showOrHide(float yValue) {
    // Example: with screenHeight 1920 the threshold is 1600. Releasing above 1600 snaps open;
    // releasing at or below it closes.
    float fiveSixthsHeight = (screenHeight / 6f) * 5f;

    oldYValue = yValue;

    // snap the helpslider to top or bottom depending on how close it is to hidden/showing
    if (yValue < fiveSixthsHeight) {
      show(true);
    } else {
      hide();
    }
  }

  /**
   * Slides the help view down until it is out of view (below screen)
   */
  public void hide() {
    TranslateAnimation ta = new TranslateAnimation(0, 0, oldYValue, screenHeight);
    ta.setFillAfter(true);
    ta.setDuration(500);
    oldYValue = screenHeight;
    helpSlider.startAnimation(ta);

    // Hiding also detaches the panel from parent and clears content's margins. show() does not
    // re-add it; createHelpSlider does.
    parent.removeView(helpSlider);

    // The cast relies on content sitting in a FrameLayout, which createHelpSlider arranges.
    FrameLayout.LayoutParams parm = (FrameLayout.LayoutParams) content
        .getLayoutParams();
    parm.setMargins(0, 0, 0, 0);
    content.setLayoutParams(parm);
    
    helpSliderShown = false;
  }
  
  /**
   * Called to format the views passed according to their content (i.e. linkify html links, phone numbers, emails)
   */
  private void format(LinearLayout layout) {
    // Only direct children are scanned. TextViews nested deeper keep plain text.
    final int childCount = layout.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View child = layout.getChildAt(i);
      // Each TextView gets at most one link: the first match of the first kind found, checked in
      // the order email, phone, URL, "call N". The whole view becomes the click target.
      if (child instanceof TextView) {
        SpannableString text = new SpannableString(((TextView) child).getText().toString());

        // try to match an email pattern
        Pattern patternEmail = Pattern.compile(Patterns.EMAIL_ADDRESS.pattern());
        Matcher matcherEmail = patternEmail.matcher(text);
        if (matcherEmail.find()) {
          // create the span over the matched text
          int start = matcherEmail.start();
          int end = matcherEmail.end();

          text.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.help)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          final String email = text.subSequence(start, end).toString();
            
          // add a click listener that will fire an email intent off with the matched email
          child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent emailIntent = new Intent(Intent.ACTION_SEND);
              emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
              emailIntent.setType(EMAIL_TYPE);
              activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.send_email)));
            }
          });
        } else {
          // try to match a number pattern
          Pattern patternNumber = Pattern.compile(Patterns.PHONE.pattern());
          Matcher matcherPhone = patternNumber.matcher(text);
          if (matcherPhone.find()) {
            // create the span over the matched text
            int start = matcherPhone.start();
            int end = matcherPhone.end();
            
            // Phone matches shorter than 7 characters get neither a span nor a listener.
            if((end - start) >= 7) {
              text.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.help)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              final String phoneNumber = text.subSequence(start, end).toString();

              // add a click listener that will fire a calling intent off with the matched number
              child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  String uri = PREFIX_TELEPHONE + phoneNumber;
                  Intent intent = new Intent(Intent.ACTION_DIAL);
                  intent.setData(Uri.parse(uri));
                  activity.startActivity(intent);
                }
              });
            }
          } else {
            Pattern patternUrl = Pattern.compile(Patterns.WEB_URL.pattern());
            Matcher matcherUrl = patternUrl.matcher(text);
            if(matcherUrl.find()) {
              int start = matcherUrl.start();
              int end = matcherUrl.end();

              text.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.help)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              final String url = "http://" + text.subSequence(start, end).toString();

              child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Intent intent = new Intent(activity, WebviewActivity.class);
                  intent.putExtra("webviewUrl", url);
                  activity.startActivity(intent);
                }
              });
            } else {
              Pattern patternShortNumber = Pattern.compile(PATTERN_SHORT_NUMBER);
              Matcher matcherShortNumber = patternShortNumber.matcher(text);
              if (matcherShortNumber.find()) {
                // The pattern is case-sensitive and needs exactly one whitespace, so "call " is 5
                // characters. Example: "call 112" gives start 0 and end 8, so the number is "112"
                // at 5 to 8. "Call 112" is not matched.
                int start = matcherShortNumber.start();
                int end = matcherShortNumber.end();
                
                // skip the leading "call " so only the number is highlighted and dialled
                text.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.help)), start + 5, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final String shortNumber = text.subSequence(start + 5, end).toString();

                child.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    String uri = PREFIX_TELEPHONE + shortNumber;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    activity.startActivity(intent);
                  }
                });
              }
            }
          }
        }

        // update the view's text
        ((TextView) child).setText(text, TextView.BufferType.SPANNABLE);
      }
    }
  }
}
