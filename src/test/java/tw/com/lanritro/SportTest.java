package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.lanritro.MealTest.dialog;
import static tw.com.lanritro.MealTest.fromMainPage;
import static tw.com.lanritro.MealTest.userId;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landaNix.picker.ItemPicker;
import com.landaNix.picker.TimePicker;

import org.junit.Test;

import server.SportFamily;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportClass;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/** Issue 12: exercise. */
public class SportTest extends AppTest {

    static DatabaseHelper db() {
        return DatabaseProvider.getInstance().getDatabaseHelper();
    }

    static SportFamily.Sports sports(String user) {
        return SportFamily.Sports.of(server.store(), server.store().account(user));
    }

    /** Picks an item by its code in the editor's class and item wheels. */
    static void pickItem(Activity editor, String itemCode) {
        ((View) editor.findViewById(R.id.textView4).getParent()).performClick();
        AlertDialog wheels = dialog();
        SportClass[] classes = db().getAllSportClass();
        for (int c = 0; c < classes.length; c++) {
            SportItem[] items = db().getSportItemByClassId(classes[c].getClassId());
            for (int i = 0; i < items.length; i++) {
                if (items[i].getItemId().equals(itemCode)) {
                    ((ItemPicker) shadowOf(wheels).getView()).setItem(c, i);
                }
            }
        }
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    static void setDuration(Activity editor, int hours, int minutes) {
        ((View) editor.findViewById(R.id.textView6).getParent()).performClick();
        AlertDialog wheels = dialog();
        ((TimePicker) shadowOf(wheels).getView()).setTime(hours, minutes);
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void recordExerciseWithPictureUploadsIt() throws Exception {
        account("sport1", "pass1234").setPlan("Age", "40", "Height", "170", "CurWeight", "70", "EndDate", "2030-12-31T23:59:59");
        Activity editor = fromMainPage("sport1", R.string.strSport);
        assertEquals(NewOrEditSportRecord.class, editor.getClass());
        pickItem(editor, "412");
        setDuration(editor, 1, 20);
        // 70 kg x 80 minutes x 0.1 (jogging's coefficient)
        assertTrue(texts(editor).contains("560" + editor.getString(R.string.calorie_unit)));
        MealTest.pickPicture(editor, (View) editor.findViewById(R.id.textView10).getParent(), 0);
        ((EditText) editor.findViewById(R.id.etMemo)).setText("river path");
        editor.findViewById(R.id.btnTitle).performClick();
        MealTest.clickIn(dialog(), R.id.btnSaveAndUpload);
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Activity again = next(editor);
        assertEquals(NewOrEditSportRecord.class, again.getClass());
        assertEquals(again.getString(R.string.exerciseRecord_upload), MealTest.message());
        SportFamily.Sport stored = sports("sport1").records.get(0);
        assertEquals("412", stored.type);
        assertEquals(80, stored.minutes);
        assertEquals(560, stored.calorie);
        assertEquals("river path", stored.memo);
        assertNotNull(stored.images[0]);
        SportRecord local = db().getSportRecordByUserId(userId())[0];
        assertEquals(stored.id, local.getServerId());
        assertEquals(local.getRecordTime().substring(0, 16).replace('/', '-'), stored.recordTime.substring(0, 16).replace('/', '-'));
    }
}
