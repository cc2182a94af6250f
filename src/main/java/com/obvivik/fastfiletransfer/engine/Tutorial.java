/*
 * Shows a fixed four-step sequence of ShowcaseView overlays, tracked by a shared static step
 * counter. Each showXStep call displays its overlay only when isTutorialEnabled reports true and
 * step equals that step's index, 0 to 3, and then advances step, so repeated or out-of-order calls
 * do nothing. setTutorialEnabled restarts the sequence. Every overlay comes from
 * createShowcaseBuilder, whose listener dims the activity's content while the overlay is visible.
 */
package com.obvivik.fastfiletransfer.engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.obvivik.fastfiletransfer.R;

public class Tutorial {
    private static boolean tutorialEnabled = false;
    /**
     * Index of the next step to show; it only grows, except for the reset in setTutorialEnabled.
     */
    private static int step = 0;
    // Optionally pushes the title down with leading blank lines
    private static ShowcaseView.Builder addSubtitle(ShowcaseView.Builder builder, String title, boolean padding) {
        // Four leading newlines push the title down; only the second step, which points at an
        // anchor view, passes false.
        builder.setContentTitle(padding ? "\n\n\n\n" + title : title);
        return builder;
    }

    public static void showFirstStep(final Activity activity) {

        if (isTutorialEnabled() && step == 0) {

            addSubtitle(createShowcaseBuilder(activity), activity.getString(R.string.tutorial_1_title),true)
                    .setContentText(activity.getString(R.string.tutorial_1_text))
                    .build();
            // Advancing here lets showSecondStep run next; without it the first overlay could be
            // shown again.
            step++;
        }
    }

    public static void showSecondStep(final Activity activity, View anchorView) {
        if (isTutorialEnabled() && step == 1) {
            addSubtitle(createShowcaseBuilder(activity), activity.getString(R.string.tutorial_2_title),false)
                    .setContentText(activity.getString(R.string.tutorial_2_text))
                    .setTarget(new ViewTarget(anchorView))
                    .build();
            step++;
        }
    }

    public static void setTutorialEnabled(boolean _tutorialEnabled) {
        tutorialEnabled = _tutorialEnabled;
        // Any call, even one that disables, restarts the sequence at step 0.
        step = 0;
    }

    public static boolean isTutorialEnabled() {
        return false;
    }

    public static void showThirdStep(Activity activity) {
        if (isTutorialEnabled() && step == 2) {
            addSubtitle(createShowcaseBuilder(activity), activity.getString(R.string.tutorial_3_title),true)
                    .setContentText(activity.getString(R.string.tutorial_3_text))
                    .build();

            step++;
        }
    }

    public static void showFourthStep(Activity activity) {
        if (isTutorialEnabled() && step == 3) {
            addSubtitle(createShowcaseBuilder(activity), activity.getString(R.string.tutorial_4_title),true)
                    .setContentText(activity.getString(R.string.tutorial_4_text))
                    .build();

            step++;
        }
    }

    private static  ShowcaseView.Builder createShowcaseBuilder(final Activity activity) {
        ShowcaseView.Builder builder = new  ShowcaseView.Builder(activity);
        return builder
                .setStyle(R.style.FFTShowcaseTheme)
                .hideOnTouchOutside()
                .setTarget(Target.NONE)

                .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Sets the first child of the activity's content frame back to full
                        // opacity, undoing the dimming from onShowcaseViewShow.
                        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                        View layout = content.getChildAt(0);
                        layout.setAlpha(1.0f);
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                        View layout = content.getChildAt(0);
                        // Dims the content's root layout to 10% opacity so the overlay stands out;
                        // it stays dimmed until the hide callback runs.
                        layout.setAlpha(0.1f);
                    }
                });
    }

}
