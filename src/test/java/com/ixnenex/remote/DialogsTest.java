/*
 * Opens the main screen for room 101 before each test, then works each dialog as a guest would:
 * click its button, wait for the fragment with its tag, tap rows and buttons in its view, and
 * confirm through the latest AlertDialog. Results are checked through the toast text, the fragment
 * being gone and the room's state on the server the tests run against. Two tests close a dialog
 * while its request is still out and then settle, so the late answer arrives after the view is
 * gone.
 */
package com.ixnenex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoreState;

/** Language, extension, food order, staff call and bill, from the main screen. */
public class DialogsTest extends StandInTest {

    /**
     * The controller is kept because a language change recreates the activity, and
     * controller.get() then returns the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private StoreState store;

    @Before
    public void openMainScreen() throws Exception {
        storeActiveDevice();
        controller = joinRoom("101");
        main = controller.get();
        store = server.state();
    }

    /**
     * Returns only once a fragment is registered under the tag, so callers can look up child views
     * right away.
     */
    private View open(int button, String tag) throws InterruptedException {
        main.findViewById(button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private boolean closed(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    /**
     * Presses the positive button of the latest dialog Robolectric tracked, which is the
     * confirmation that the extend, order and payment steps open on top of their dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean toast(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A row not yet laid out has no holder; returning null keeps the waitFor conditions
        // polling instead of failing.
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void languageSelectorSavesReloadsTellsServerAndRecreates() throws Exception {
        main.findViewById(R.id.btn_language).performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        // Picks the third entry of the list; the checks after it expect that entry to be English.
        languages.performItemClick(languages.getChildAt(2), 2, 2);

        waitFor(() -> "en".equals(store.room("1").language));
        assertEquals("en", TokenManager.getLanguageCode(app));
        assertEquals("en", I18nManager.getInstance().getCurrentLang());
        // main still points at the old activity, so the wait ends when controller.get() hands back
        // a different one.
        waitFor(() -> controller.get() != main);
        MainActivity recreated = controller.get();
        assertEquals("Bill", text(recreated.findViewById(R.id.btn_bill)));
        assertEquals("Search songs", ((TextView) recreated.findViewById(R.id.et_search)).getHint().toString());
    }

    @Test
    public void extendListsOptionsWarnsPastAllowedTimeAndSendsRequest() throws Exception {
        View dialog = open(R.id.btn_extend, "extend");
        RecyclerView options = dialog.findViewById(R.id.rv_options);
        waitFor(() -> row(options, 2) != null);
        assertEquals("30 분", text(row(options, 0).findViewById(android.R.id.text1)));
        assertEquals("10000 ₩", text(row(options, 0).findViewById(android.R.id.text2)));

        // The third option is past the allowed extension and shows the warning; picking the first
        // option hides it again before sending.
        row(options, 2).performClick();
        TextView warning = dialog.findViewById(R.id.tv_warning);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("최대 60분까지만 연장할 수 있습니다", text(warning));
        row(options, 0).performClick();
        waitFor(() -> warning.getVisibility() == View.GONE);

        dialog.findViewById(R.id.btn_confirm).performClick();
        confirm();
        waitFor(() -> toast("연장을 요청했습니다") && closed("extend"));
        assertEquals(30, store.room("1").extensionMinutes);
        // The timer in the 1:2x:xx range shows the 30 minutes were added to the hour the room had.
        waitFor(() -> text(main.findViewById(R.id.tv_timer)).matches("1:2\\d:\\d\\d"));
    }

    @Test
    public void menuOrderCountsTotalsSkipsSoldOutAndSends() throws Exception {
        View dialog = open(R.id.btn_menu, "menu");
        RecyclerView menu = dialog.findViewById(R.id.rv_menu);
        waitFor(() -> row(menu, 3) != null);
        assertEquals("Drinks", text(row(menu, 0).findViewById(android.R.id.text1)));
        // Row 0 is the Drinks header, so items start at row 1, in the order beer, cola, soju.
        View beer = row(menu, 1);
        View soju = row(menu, 3);
        View cola = row(menu, 2);
        assertEquals("5,000 ₩", text(beer.findViewById(R.id.tv_price)));
        assertEquals("품절", text(soju.findViewById(R.id.tv_quantity)));
        assertFalse(soju.findViewById(R.id.btn_plus).isEnabled());
        assertEquals(0.4f, soju.getAlpha(), 0.001f);

        // With nothing chosen the order is refused at once, before any confirmation, so the toast
        // can be read without waiting.
        dialog.findViewById(R.id.btn_order).performClick();
        assertEquals("메뉴를 하나 이상 선택해 주세요", ShadowToast.getTextOfLatestToast());

        // The count reaches 21 in the dialog; the rejection only comes back after confirming, from
        // the answer to the request.
        for (int i = 0; i < 21; i++) beer.findViewById(R.id.btn_plus).performClick();
        dialog.findViewById(R.id.btn_order).performClick();
        confirm();
        waitFor(() -> toast("수량을 확인해 주세요"));

        // Back to 1 beer and 2 colas: 5,000 + 2 × 2,000 = 9,000, the total that both the label and
        // the room's food amount must show.
        for (int i = 0; i < 20; i++) beer.findViewById(R.id.btn_minus).performClick();
        cola.findViewById(R.id.btn_plus).performClick();
        cola.findViewById(R.id.btn_plus).performClick();
        assertEquals("1", text(beer.findViewById(R.id.tv_quantity)));
        assertEquals("합계: 9,000 ₩", text(dialog.findViewById(R.id.tv_total)));
        dialog.findViewById(R.id.btn_order).performClick();
        confirm();
        waitFor(() -> toast("주문을 보냈습니다") && closed("menu"));
        assertEquals(9_000, store.room("1").foodAmount);
    }

    @Test
    public void callStaff() throws Exception {
        View dialog = open(R.id.btn_call_staff, "call_staff");
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> toast("직원을 호출했습니다") && closed("call_staff"));
        assertEquals("general", store.room("1").staffCalls.get(0));

        // Cancelled while the call is on its way: the call is made, and its answer finds no dialog.
        dialog = open(R.id.btn_call_staff, "call_staff");
        dialog.findViewById(R.id.btn_confirm).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> closed("call_staff") && store.room("1").staffCalls.size() == 2);
        // settle gives the answer half a second to land after the dialog is gone, still inside
        // this test.
        settle(500);
    }

    @Test
    public void billShowsFeesBankAccountsAndRequestsPayment() throws Exception {
        // Puts charges straight on the server: a 30-minute extension and three of item d2, so the
        // bill reads 20,000 + 10,000 + 6,000 = 36,000, with nothing paid and all of it remaining.
        store.handle("extend/request", new JSONObject().put("room_id", "1").put("minutes", 30));
        store.handle("service/order", new JSONObject().put("room_id", "1")
                .put("items", new JSONArray().put(new JSONObject().put("menu_item_id", "d2").put("quantity", 3))));

        View dialog = open(R.id.btn_bill, "bill");
        TextView remaining = dialog.findViewById(R.id.tv_remaining);
        TextView bank = dialog.findViewById(R.id.tv_bank_info);
        waitFor(() -> !text(remaining).isEmpty() && bank.getVisibility() == View.VISIBLE);
        assertEquals("방 요금: 20,000 ₩", text(dialog.findViewById(R.id.tv_room_fee)));
        assertEquals("연장 요금: 10,000 ₩", text(dialog.findViewById(R.id.tv_extension_fee)));
        assertEquals("음식 및 음료: 6,000 ₩", text(dialog.findViewById(R.id.tv_food_fee)));
        assertEquals("합계: 36,000 ₩", text(dialog.findViewById(R.id.tv_total)));
        assertEquals("결제 금액: 0 ₩", text(dialog.findViewById(R.id.tv_paid)));
        assertEquals("남은 금액: 36,000 ₩", text(remaining));
        assertEquals("Harbor Bank: 110-234-567890\nStar Karaoke", text(bank));

        dialog.findViewById(R.id.btn_request_payment).performClick();
        // The payment request waits for the confirmation, so the room's flag is still false here.
        assertFalse(store.room("1").paymentRequested);
        confirm();
        waitFor(() -> toast("결제를 요청했습니다") && closed("bill"));
        waitFor(() -> store.room("1").paymentRequested);

        // Closed before the answers come: they find no dialog.
        dialog = open(R.id.btn_bill, "bill");
        dialog.findViewById(R.id.btn_request_payment).performClick();
        confirm();
        dialog.findViewById(R.id.btn_close).performClick();
        // The count of POST payment/request in server.calls reaching 2 shows the second request
        // went out although the dialog was already closed.
        waitFor(() -> closed("bill") && Collections.frequency(server.calls, "POST payment/request") == 2);
        settle(500);
    }
}
