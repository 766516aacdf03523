/*
 * Shows and hides the image-source dialog, sliding the gallery and camera buttons in from opposite
 * sides. The buttons are found in the Activity when it is built, so the Activity's content view
 * must hold them by then.
 */
package dialog.animation;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import light.crown.editor.R;

public class DialogAnimator
{

    public static int hiddenState = 0;
    public static int visibleState = 1;

    View galleryButton;
    View cameraButton;

    private Animation slideInLeft;
    private Animation slideInRight;

    public DialogAnimator(Activity context)
    {
        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        cameraButton = context.findViewById(R.id.select_dialog_button_camera);
        galleryButton = context.findViewById(R.id.select_dialog_button_gallery);
    }

    public void hideForSelection(View selectDialog, View selectImageContainer, int selectedViewId)
    {
        // A tap on the image container hides only the container, and a gallery or camera tap hides
        // the dialog. Any other id changes nothing.
        if (selectedViewId == R.id.select_image_container)
        {
            selectImageContainer.setVisibility(View.INVISIBLE);
        } else if (selectedViewId == R.id.select_dialog_button_gallery)
        {
            selectDialog.setVisibility(View.INVISIBLE);
        } else if (selectedViewId == R.id.select_dialog_button_camera)
        {
            selectDialog.setVisibility(View.INVISIBLE);
        }
    }

    public boolean hideIfVisible(View dialog)
    {
        if (dialog.getVisibility() != View.VISIBLE)
            return false;
        dialog.setVisibility(View.INVISIBLE);
        return true;
    }

    public void showDialog(View selectDialog)
    {
        selectDialog.setVisibility(View.VISIBLE);
        // Raises the dialog above its siblings in the same parent, so it draws over them.
        selectDialog.bringToFront();
        galleryButton.startAnimation(slideInLeft);
        cameraButton.startAnimation(slideInRight);
    }
}
