/*
 * Tests the indexing screen. openIndexing adds a page, starts indexing from the preview and waits
 * until the field RecyclerView is visible with an adapter. Rows are read through row(), and values
 * are checked both in the views and through the connector's stored field values. The FAB submits.
 * When validation fails, the FAB becomes enabled again and errors show on the rows; when it
 * passes, the document reaches the server and notifications opens. `activity` must be assigned
 * before openIndexing, which sets `fields` for every other helper.
 */
package com.galrifen.mobilecapture2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IndexingFragmentTest extends AppTest {

    /**
     * Set by each test before openIndexing; the helpers look up fragments through it.
     */
    private CaptureActivity activity;
    /**
     * The field list of the indexing fragment, assigned while openIndexing waits; null until the
     * fragment's view exists.
     */
    private RecyclerView fields;

    /** Adds one page and opens indexing from the preview, as its button does. */
    private void openIndexing() throws Exception {
        connector().addCaptureImage(page(40, 60));
        preview(activity).startIndexing();
        // Both the fragment and its view can still be null while the switch is under way, so each
        // is checked before findViewById.
        waitFor(() -> {
            IndexingFragment f = fragment(activity, "indexing");
            fields = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recyclerfields);
            return fields != null && fields.getAdapter() != null && fields.getVisibility() == View.VISIBLE;
        });
    }

    /**
     * Scrolls and idles first, because findViewHolderForAdapterPosition returns null for a
     * position that has no laid-out holder.
     */
    private IndexingRecyclerAdapter.ViewHolder row(int position) {
        fields.scrollToPosition(position);
        idle();
        return (IndexingRecyclerAdapter.ViewHolder) fields.findViewHolderForAdapterPosition(position);
    }

    private void awaitFields() throws Exception {
        waitFor(() -> fields.getVisibility() == View.VISIBLE);
    }

    /**
     * Clicks the row's text to open the lookup dialog, checks its three values, taps the one at
     * `value` and waits for the field list to be visible again before callers read rows.
     */
    private void pickLookup(int position, int value) throws Exception {
        row(position).text.performClick();
        RecyclerView values = list(latestDialog(), R.id.recycler);
        assertEquals(Arrays.asList("Acme", "Brightline", "Other"), rows(values, R.id.text));
        tap(values, value);
        awaitFields();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View fab() {
        return fragment(activity, "indexing").getView().findViewById(R.id.btn_fab);
    }

    @Test
    public void fieldsComeFromTheServerAndFollowALookupPick() throws Exception {
        activity = capture("multi@example.com", "secret2", 2);
        connector().setFieldValue("Supplier", "Acme");
        openIndexing();
        // The asterisk marks Supplier as required; row 1 is the city filled in for Acme and cannot
        // be edited.
        assertEquals("Supplier *", row(0).textWrapper.getHint().toString());
        assertEquals("Leeds", row(1).textInput.getText().toString());
        assertFalse(row(1).textInput.isEnabled());

        // Picking "Brightline" changes the dependent fields: the city becomes Lyon and a VAT
        // number is filled in and stored in the connector.
        pickLookup(0, 1);

        assertEquals("Brightline", row(0).text.getText().toString());
        assertEquals("Lyon", row(1).textInput.getText().toString());
        assertEquals("FR40123456789", row(2).textInput.getText().toString());
        assertEquals("FR40123456789", connector().getFieldValue("VatNumber"));
    }

    @Test
    public void errorsShowOnTheFieldsAndValidValuesAreUploaded() throws Exception {
        activity = capture("multi@example.com", "secret2", 2);
        openIndexing();
        // The first submit has the required fields empty; waiting for the FAB to be enabled again
        // shows that validation has finished.
        fab().performClick();
        waitFor(() -> fab().isEnabled());
        assertEquals("This field is required", row(0).text.getError().toString());
        assertNull(row(1).textInput.getError());
        assertEquals("This field is required", row(3).text.getError().toString());

        pickLookup(0, 0);
        // Digits of the device's language must not reach the stored timestamp.
        Locale.setDefault(new Locale("ar"));
        // The date row's picker needs two positive-button confirmations before the list is shown
        // again.
        row(3).text.performClick();
        confirm();
        confirm();
        awaitFields();
        String id = connector().getCaptureUniqueId();
        fab().performClick();
        waitFor(() -> fragment(activity, "notifications") != null);
        waitFor(() -> document(id) != null);

        JSONObject doc = document(id);
        assertEquals("Claim", doc.getString("documentType"));
        assertEquals(1, doc.getInt("pages"));
        JSONObject values = doc.getJSONObject("values");
        assertEquals("Acme", values.getString("Supplier"));
        assertEquals("Leeds", values.getString("SupplierCity"));
        // The pattern needs a four-digit year, two-digit fields, a 'T' and a ±hh:mm offset. In
        // Java regex \d matches only ASCII 0-9, so digits from the "ar" locale would fail here.
        assertTrue(values.getString("SpentAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        // After a successful upload the connector holds no capture pages.
        assertEquals(0, connector().getCaptureCount());
    }

    @Test
    public void hiddenFieldsLeaveTheListAndAmountsStaySignedDecimals() throws Exception {
        activity = capture("multi@example.com", "secret2", 0);
        // As a web launch does: the hidden field keeps its value.
        connector().setFieldValue("Reference", "REF-1");
        connector().addHiddenFieldName("Reference");
        openIndexing();
        // With Reference hidden, only Total is left in this type's list.
        assertEquals(1, fields.getAdapter().getItemCount());
        assertEquals("Total", row(0).textInputWrapper.getHint().toString());

        // The filter keeps a leading minus and the first separator: "-12.5a0.3" loses the 'a' and
        // the second '.', giving "-12.503".
        row(0).textInput.setText("-12.5a0.3");
        assertEquals("-12.503", row(0).textInput.getText().toString());
        assertEquals("-12.503", connector().getFieldValue("Total"));
        // A minus that is not first is dropped, and so is the second comma: "4-2,5,0" becomes
        // "42,50".
        row(0).textInput.setText("4-2,5,0");
        assertEquals("42,50", connector().getFieldValue("Total"));
        assertEquals("REF-1", connector().getFieldValue("Reference"));

        // Only the hidden field fails: no listed row to scroll to.
        connector().setFieldValue("Reference", "REF-1234567");
        // Only the hidden Reference fails, so the FAB must still become enabled again even though
        // no listed row is marked.
        fab().performClick();
        waitFor(() -> fab().isEnabled());
    }

    @Test
    public void aFailedValidationAfterTheFieldsFailedToLoadStaysOnScreen() throws Exception {
        activity = capture("multi@example.com", "secret2", 2);
        connector().addCaptureImage(page(40, 60));
        // With the server stopped, loading the fields fails, yet the indexing fragment must still
        // resume with its FAB shown.
        server.stop();
        preview(activity).startIndexing();
        waitFor(() -> fragment(activity, "indexing") != null && fragment(activity, "indexing").isResumed() && fab().isShown());
        // The server is restarted and the app logs in again before the submit, so validation runs
        // with a working connection.
        startServer();
        boolean[] loggedIn = {false};
        app.login(activity, (ok, e) -> loggedIn[0] = ok);
        waitFor(() -> loggedIn[0]);
        fab().performClick();
        // Passes only if the failed validation hands the FAB back on this screen.
        waitFor(() -> fab().isEnabled());
    }

    @Test
    public void rowsFollowTheDefinitionKeysAndShowFormatErrors() throws Exception {
        activity = capture("one@example.com", "secret1", 0);
        openIndexing();
        IndexingRecyclerAdapter adapter = (IndexingRecyclerAdapter) fields.getAdapter();
        // Collects every row's view type; the sequence must match the definition keys of this
        // user's document type.
        Integer[] types = new Integer[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 1, 0), Arrays.asList(types));
        assertEquals("Reference *", row(0).textInputWrapper.getHint().toString());
        // A yes/no field is stored as "false" before anyone touches it.
        assertEquals("false", connector().getFieldValue("Paid"));
        // Row 5 is a numeric field with the password variation bit set.
        assertTrue((row(5).textInput.getInputType() & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0);
        assertEquals("Mobile", row(6).textInput.getText().toString());
        assertFalse(row(6).textInput.isEnabled());
        assertEquals("Mobile", connector().getFieldValue("Channel"));

        row(0).textInput.setText("R-1");
        // Row 0 came back from the cache after the scroll to row 6; its edits must still be kept.
        assertEquals("R-1", connector().getFieldValue("Reference"));
        row(1).textInput.setText("1.5");
        row(2).textInput.setText("12.50");
        // Invalid values are written straight into the connector: a date in the wrong format and
        // "no" instead of true/false.
        connector().setFieldValue("InvoiceDate", "31/12/2024");
        connector().setFieldValue("Paid", "no");
        // The label's normal color, used later to check that the error color is cleared.
        int plain = row(3).boolText.getCurrentTextColor();
        fab().performClick();
        waitFor(() -> fab().isEnabled());
        assertNull(row(0).textInput.getError());
        // "1.5" fails the whole-number check, while "12.50" on row 2 is accepted.
        assertEquals("Enter a whole number", row(1).textInput.getError().toString());
        assertNull(row(2).textInput.getError());
        assertEquals("Not a valid date", row(4).text.getError().toString());
        // A yes/no field shows its error by turning its label red, not through setError.
        assertEquals(app.getColor(R.color.red), row(3).boolText.getCurrentTextColor());
        // Once the value is right again, the label no longer shows an error.
        connector().setFieldValue("Paid", "false");
        fab().performClick();
        waitFor(() -> fab().isEnabled());
        assertEquals(plain, row(3).boolText.getCurrentTextColor());
    }

    @Test
    public void aYesNoFieldKeepsWhatItsSwitchShowsAndUploadsIt() throws Exception {
        activity = capture("one@example.com", "secret1", 0);
        openIndexing();
        IndexingRecyclerAdapter.ViewHolder paid = row(3);
        // A finger's tap on the switch itself (performClick() would toggle it whatever the layout says).
        tap(paid.itemView, paid.boolSwitch);
        idle();
        // Whatever state the switch ends in, the stored value is its text form.
        assertEquals(Boolean.toString(paid.boolSwitch.isChecked()), connector().getFieldValue("Paid"));

        // After a tap on the label, the switch is checked and "true" is stored.
        tap(paid.itemView, paid.boolText);
        awaitFields();
        assertTrue(row(3).boolSwitch.isChecked());
        assertEquals("true", connector().getFieldValue("Paid"));
        // Once the field is read-only, its label's tap changes nothing.
        connector().getFieldDefinitions().getJSONObject(3).put("ReadOnly", true);
        fields.getAdapter().notifyItemChanged(3);
        tap(row(3).itemView, row(3).boolText);
        idle();
        assertEquals("true", connector().getFieldValue("Paid"));
        // Fills the required reference and amount so that the submit passes validation.
        row(0).textInput.setText("R-2");
        row(2).textInput.setText("3.00");
        String id = connector().getCaptureUniqueId();
        fab().performClick();
        waitFor(() -> document(id) != null);
        assertEquals("true", document(id).getJSONObject("values").getString("Paid"));
    }
}
