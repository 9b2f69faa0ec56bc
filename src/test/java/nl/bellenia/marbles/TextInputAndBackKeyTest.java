/*
 * Checks the keyboard text path: the characters and lengths each input mode keeps, how typed text
 * reaches nativeReceivedKeyboardInput as partial or completed, and the order in which back presses
 * close the keyboard, then the web view, and only then reach the game.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;

public class TextInputAndBackKeyTest extends MarblesTestBase {
    @Test
    public void eachFilterModeKeepsOnlyWhatItAllows() {
        // Each row is mode, typed text and expected result, and the rows also show length caps.
        // For example, mode 3 keeps the digits of "12-34-56" only up to "1234", mode 7 keeps nine
        // of the twelve digits in "+31 (0)6 1234 5678", and mode 2 turns é and ô into e and o
        // while dropping the space and "!".
        String[][] modeInputFiltered = {
            {"0", "Hi $you@!", "Hi you!"},
            {"1", "abc-déf-ghijklmnop", "ABCDÉFGHIJKLM"},
            {"2", "Jé rôme@x.nl!", "Jerome@x.nl"},
            {"3", "12-34-56", "1234"},
            {"4", "AB-cd-0123456789abcdef99", "abcd0123456789abcdef"},
            {"5", "Jean-Luc O'Brien the Third$", "Jean-Luc O'Brien the"},
            {"6", "ab12-cd34-ef56", "AB12CD34EF5"},
            {"7", "+31 (0)6 1234 5678", "310612345"},
            {"8", "1234-5678-9012-3456-789", "12345678901234567"},
        };
        for (String[] test : modeInputFiltered) {
            Editable text = new SpannableStringBuilder(test[1]);
            MarblesMain.applyInputFilter(Integer.parseInt(test[0]), text);
            assertEquals("mode " + test[0], test[2], text.toString());
        }
    }

    @Test
    public void typedTextIsSentFilteredAndDoneOrBackCompletesIt() {
        start();
        // Mode 3 here, so "12a34b5" is cut to "1234" and sent with completed false.
        activity.javaRequestKeyboardInput("", 3);
        EditText field = keyboardField();
        field.setText("12a34b5");
        assertEquals(Arrays.asList("1234", false), last("nativeReceivedKeyboardInput"));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("1234", true), last("nativeReceivedKeyboardInput"));
        field.setText("9");
        // A back key seen before the IME completes the current text "9", just as the done action
        // does.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("9", true), last("nativeReceivedKeyboardInput"));

        activity.javaCancelKeyboardInput();
        assertNull(keyboardField());
    }

    @Test
    public void backClosesTheKeyboardThenTheWebViewThenReachesTheGame() {
        start();
        activity.java_showWebView("Close", "", "", "<p>hi</p>", "", "", "");
        activity.javaRequestKeyboardInput("Bob", 5);
        // The first back only completes the keyboard input with its initial text "Bob". The web
        // view stays open, so there is no web view result yet.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Bob", true), last("nativeReceivedKeyboardInput"));
        assertNull(keyboardField());
        assertNull(last("nativeWebViewResult"));

        activity.onBackPressed();
        assertEquals(Arrays.asList(1, "{\"submittedRaffleTicket\":false}"), last("nativeWebViewResult"));
        assertEquals(0, count("nativeBackPressed"));
        activity.onBackPressed();
        assertEquals(1, count("nativeBackPressed"));
    }
}
