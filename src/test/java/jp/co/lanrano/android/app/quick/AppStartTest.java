/*
 * One Robolectric test that opens the editor on a 300 x 200 photo and checks the first screen. It
 * requires the editing view to exist and the two main menu rows to be visible. The full edit bar,
 * the adjust panel and the save chooser must start gone.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.blur.camera.photo.beauty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void editorOpensWithOnlyItsMainMenusShown() throws Exception {
        // The same photo helper the other editor tests use, named "start".
        AEdit edit = TestSupport.openEditor(TestSupport.photo("start", 300, 200, 0));

        assertNotNull(TestSupport.view(edit));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_top_main_edit).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_bottom_main_edit).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.edit_top_full_edit).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.sub_menu_adjust).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());
        // layoutButtons gives the main row a sixth of the stored display width each.
        assertEquals(320 / 6, edit.findViewById(R.id.img_save).getLayoutParams().width);
    }
}
