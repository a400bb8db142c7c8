package com.daltavio.callbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltavio.callbot.call.PurchaseFragment;
import com.daltavio.callbot.data.DataManager;
import com.daltavio.callbot.data.PurchaseManager;
import com.daltavio.callbot.data.SettingsManager;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.purchasing.IabHelper;
import com.daltavio.callbot.purchasing.Inventory;
import com.daltavio.callbot.results.ResultFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

public class PurchaseTest extends AppHarness {

    private void priceScreen(int contacts, boolean trialUsed) {
        String[] phones = new String[contacts];
        for (int i = 0; i < contacts; i++) {
            phones[i] = "+1555300" + (1000 + i);
        }
        openGroup("Team", phones);
        SettingsManager.getInstance().trialUsed = trialUsed;
        approveMessage();
        assertTrue(screen() instanceof PurchaseFragment);
        assertEquals("Your message will be played to " + contacts + " contacts.", text(R.id.instruction));
    }

    private void startCall() {
        click(R.id.button);
        until(() -> screen() instanceof ResultFragment || dialogTitle() != null);
    }

    @Test
    public void freeCallStartsAndUploadsTheMessage() throws Exception {
        priceScreen(2, false);
        assertEquals("This call will be free. Your next call will cost $0.99 per 20 contacts.", text(R.id.instruction2));
        startCall();
        assertTrue(screen() instanceof ResultFragment);

        Call call = DataManager.getInstance().getCalls().get(0);
        assertNull(call.receipt);
        assertTrue(SettingsManager.getInstance().trialUsed);
        byte[] message = Files.readAllBytes(new File(call.getAudioFile()).toPath());
        until(() -> server.call(call.serverId).audio != null);
        assertArrayEquals(message, server.call(call.serverId).audio);

        // As when the answer to the free call was lost: the app offers it again, the server refuses.
        SettingsManager.getInstance().trialUsed = false;
        back();
        tapRow(0);
        approveMessage();
        startCall();
        assertEquals(activity.getString(R.string.purchase_error_title), dialogTitle());
        assertTrue(screen() instanceof PurchaseFragment);
    }

    @Test
    public void partlyFreeCallUnpaidAlertsAfterTheAppIsReopened() {
        priceScreen(25, false);
        assertEquals("Your first 20 contacts are free. Since this call has more contacts it will cost $0.99.", text(R.id.instruction2));

        // Closed and opened again in the same process: billing is set up anew.
        controller.pause().stop().destroy();
        start();
        tapRow(0);
        approveMessage();
        startCall();
        assertEquals(activity.getString(R.string.purchase_error_title), dialogTitle());
        assertTrue(view(R.id.button).isEnabled());
        assertTrue(DataManager.getInstance().getCalls().isEmpty());
    }

    @Test
    public void paidCallStartsWithTheReceiptOnceTheStorePays() throws Exception {
        priceScreen(25, true);
        assertEquals("This call will cost $1.98 to complete.", text(R.id.instruction2));
        startCall();
        assertEquals(activity.getString(R.string.purchase_error_title), dialogTitle());
        clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);

        IabHelper.setStorePays(true);
        startCall();
        assertTrue(screen() instanceof ResultFragment);
        Call call = DataManager.getInstance().getCalls().get(0);
        assertNotNull(call.receipt);
        assertEquals(call.receipt, server.call(call.serverId).receipt);

        Field inventory = PurchaseManager.class.getDeclaredField("inventory");
        inventory.setAccessible(true);
        idleFor(100);
        assertNull(((Inventory) inventory.get(PurchaseManager.getInstance())).getPurchase("40_calls"));
    }
}
