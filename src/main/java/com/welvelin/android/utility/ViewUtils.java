package com.welvelin.android.utility;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

@SuppressWarnings("unused")
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Apply the gradient background to a view.
     *
     * @param drawable      The rectangle drawable as background of the view.
     * @param gradientArray The gradient color array.
     */
    public static void applyJBGradientBackground(GradientDrawable drawable, int[] gradientArray) {
        // A null or empty array leaves the drawable unchanged.
        if (gradientArray == null || gradientArray.length == 0)
            return;

        // check if we have more than one color
        int length = gradientArray.length;
        // A gradient takes two or more colors. A single color instead tints the drawable through
        // an SRC_ATOP color filter.
        if (length > 1) {
            // set as gradient drawable
            drawable.setColors(gradientArray);
        } else {
            // only one color is found: let's use a color filter
            drawable.setColorFilter(gradientArray[0], PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Check whether view is visible on screen.
     *
     * @param view          The view to check.
     * @param activityTitle The activity title.
     * @param screenWidth   The screen width.
     * @param screenHeight  The screen height.
     * @return {@code true} if the view is visible on screen, {@code false} otherwise.
     */
    public static boolean isOnScreen(View view, int activityTitle, int screenWidth, int screenHeight) {

        // Filled by getLocationOnScreen. A view counts as visible if any part of it overlaps the
        // area below activityTitle and inside the screen. For example, a view at y = -30 with
        // height 100 and activityTitle 80 ends at 70, which is at most 80, so it is off screen.
        int[] position = new int[]{-1, -1};
        view.getLocationOnScreen(position);

        int width;
        int height;

        width = view.getWidth();
        height = view.getHeight();

        // if width or height is zero: ignore this view
        if (width == 0 || height == 0)
            return false;

        // if the x position plus the width is not greater than zero: not visible on screen anymore
        if ((position[0] + width) <= 0)
            return false;

        // if the y position plus the height does not reach below the activity title: not visible on screen anymore
        if ((position[1] + height) <= activityTitle)
            return false;

        // check if the x position is greater than the total screen width: not visible on screen anymore
        if (position[0] >= screenWidth)
            return false;

        // check if the y position is greater than the total screen height: not visible on screen anymore
        return !(position[1] >= screenHeight);
    }
}
