/*
 * Robolectric tests that drive the wallet (zone cash) and family-account screens from the app's
 * start: buying wallet offers while parking or from FastPass, topping up, reading history,
 * changing the funding card and auto-refill, then creating, joining, managing, inviting to and
 * leaving family accounts, and parking on a family wallet. Most tests start signed in with
 * AppHost; others start with one part of the start data replaced through AppHost.startWith.
 * Helpers tap list rows by position, add rows through a list's adapter, choose spinner entries by
 * label, and read the side menu's labels. Each test asserts with exact screen texts, dialogs and
 * toasts.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.activity.FamilyAccountCreateActivity;
import com.veldavik.mobile.activity.FamilyAccountDetailsActivity;
import com.veldavik.mobile.activity.FamilyAccountInviteActivity;
import com.veldavik.mobile.activity.FamilyAccountManageActivity;
import com.veldavik.mobile.activity.FamilyAccountManageMemberActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FamilyAccountStartActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.JoinFamilyAccountActivity;
import com.veldavik.mobile.activity.JoinFamilyAccountSuccessActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.activity.ZoneCashHistoryActivity;
import com.veldavik.mobile.activity.ZoneCashOfferListActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.utils.PFamilyAccountInvite;
import com.veldavik.mobile.utils.PFamilyAccountMember;
import com.veldavik.mobile.utils.PParkerFamilyAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wallet (zone cash) and family-account jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WalletFamilyJobsTest {

    /**
     * Start data for the family part in which each group is an empty list, so the family menu
     * opens the start screen rather than the list of families.
     */
    private static final String NO_FAMILIES = "{\"owned\": [], \"member\": {\"active\": [], \"deleted\": [], \"removed\": []},"
            + " \"invitations\": [], \"contacts_to_invite\": []}";

    private static void row(AppHost host, int listId, int i) {
        ListView list = host.view(listId);
        // Taps by position, so it relies on the order the start data gives each list.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        host.settle();
    }

    /** Adds a row through the list's own adapter, as an ArrayAdapter's caller may. */
    @SuppressWarnings("unchecked")
    private static <T> void addRow(AppHost host, int listId, T item) {
        ListView list = host.view(listId);
        ((ArrayAdapter<T>) list.getAdapter()).add(item);
        host.settle();
    }

    private static void choose(AppHost host, int spinnerId, String label) {
        Spinner spinner = host.view(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // String.valueOf keeps a null item from throwing: it compares as "null".
            if (label.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                host.settle();
                return;
            }
        }
        // With no option matching, nothing is selected and the test fails.
        throw new AssertionError("no option " + label);
    }

    private static List<String> menuLabels(AppHost host) {
        ListView list = host.view(R.id.menu_listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.menu_label);
            // Rows without a label view count as "", so each label stays at its row's position.
            labels.add(label == null ? "" : String.valueOf(label.getText()));
        }
        return labels;
    }

    private static void assertShows(AppHost host, String... texts) {
        for (String text : texts) {
            // Each text must match a shown text exactly, not as a substring; the failure lists
            // everything on screen.
            assertTrue(text + " not in " + host.texts(), host.texts().contains(text));
        }
    }

    /** Zone 102, the first vehicle and the default duration: the payment-method screen. */
    private static void parkUntilPayment(AppHost host) {
        // Zone 102 moves to vehicle choice; the first vehicle and the default duration then lead
        // to payment method selection.
        host.type(R.id.zoneTextBox, "102").click(R.id.nextButton);
        row(host, R.id.vehicleList, 0);
        host.click(R.id.duration_next_btn);
        host.current(PaymentMethodActivity.class);
    }

    /** The offer list's first offer (Savannah Wallet): its Select button. */
    private static void pickFirstOffer(AppHost host) {
        host.current(ZoneCashOfferListActivity.class);
        ListView offers = host.view(R.id.offer_list);
        // The Select button is clicked on a row built fresh from the adapter, so the listener the
        // adapter sets on it runs without the list laying the row out.
        offers.getAdapter().getView(0, null, offers).findViewById(R.id.offerBuy).performClick();
        host.settle();
    }

    private static void joinLeeFamily(AppHost host) {
        host.menu("Family Account");
        host.click(R.id.joinFamilyBtn);
        host.type(R.id.joinFamilyTextBox, "LEEFAM2024").click(R.id.joinFamilyButton);
        host.current(JoinFamilyAccountSuccessActivity.class);
        host.click(R.id.continueButton);
    }

    @Test
    public void buyWalletOfferWithSavedCardWhileParking() {
        AppHost host = new AppHost().startSignedIn();
        parkUntilPayment(host);
        // no family membership yet: no family button
        assertEquals(View.GONE, host.view(R.id.faButton).getVisibility());
        host.click(R.id.zoneCashButton);
        host.current(ZoneCashAccountListActivity.class);
        assertShows(host, "*1111 Current balance: $25.00");
        host.click(R.id.addOfferBtn);
        pickFirstOffer(host);

        host.current(PaymentMethodActivity.class);
        assertShows(host, "Select Funding Card");
        host.click(R.id.ccButton);
        row(host, R.id.cardList, 0);
        // The offer charges $20.00 and adds $22.00, so the balance goes from $25.00 to $47.00.
        assertShows(host, "Your card will be charged $20.00 and $22.00 will be added to your wallet. Continue?");
        host.dialogClick(R.id.btnOk);
        assertShows(host, "Wallet Recharged", "$22.00 was added to your wallet.");
        host.dialogClick(R.id.btnOk);

        host.current(ZoneCashAccountListActivity.class);
        assertShows(host, "*1111 Current balance: $47.00");

        // again, with PayPal, which the parker links on the way
        host.click(R.id.addOfferBtn);
        // The second purchase goes through PayPal, linked on the way, and adds another $22.00:
        // $47.00 becomes $69.00.
        pickFirstOffer(host);
        host.click(R.id.paypalButton);
        // Loads the PayPal page first, so the approve link can be tapped.
        host.page(R.id.webView1);
        host.tapLink(R.id.webView1, "approve");
        assertShows(host, "Your PayPal account will be charged to recharge your wallet. Continue?");
        host.dialogClick(R.id.btnOk);
        assertShows(host, "$22.00 was added to your wallet.");
        host.dialogClick(R.id.btnOk);
        assertShows(host, "*1111 Current balance: $69.00");
    }

    @Test
    public void firstWalletBoughtOnThePurchaseScreen() {
        // With no wallets in the start data, FastPass offers to set one up instead of showing a
        // balance.
        AppHost host = AppHost.startWith("wallets", "[]");
        host.menu("FastPass");
        assertShows(host, "Set up a wallet to pay for FastPass parking.");
        host.click(R.id.fastPassWalletButton);
        host.current(ZoneCashPurchaseActivity.class);
        choose(host, R.id.purchaseAmountSpinner, "$20.00");
        host.click(R.id.offerRechargeButton);
        // current() returns the activity, so the card button is clicked straight from its view
        // tree.
        host.current(PaymentMethodActivity.class).findViewById(R.id.ccButton).performClick();
        host.settle();
        row(host, R.id.cardList, 0);
        assertShows(host, "$20.00 was added to your wallet.");
        host.dialogClick(R.id.btnOk);

        host.current(FastPassActivity.class);
        // After the purchase the FastPass screen shows the funded wallet, its card and balance,
        // and a manage action.
        assertShows(host, "Wallet funded by Visa ending in 1111. Balance: $22.00", "Manage Wallet");
    }

    @Test
    public void manageWalletTopUpHistoryAndFundingCard() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Wallet");
        host.current(ZoneCashDetailActivity.class);
        assertShows(host, "$25.00", "Visa ending in 1111");

        host.click(R.id.id_zonecash_manual_wallet_recharge_button);
        // The manual recharge asks for confirmation; after it the balance rises from $25.00 to
        // $47.00.
        host.dialogClick(R.id.btnOk);
        assertShows(host, "$47.00");

        host.click(R.id.rechargeHistoryButton);
        host.current(ZoneCashHistoryActivity.class);
        ListView history = host.view(R.id.zone_cash_history_list);
        // Four history entries, the top-up included.
        assertEquals(4, history.getAdapter().getCount());
        List<String> texts = host.texts();
        // newest first: today's top-up, then the parking it paid for three days ago
        assertTrue(texts.toString(), texts.indexOf("$47.00") < texts.indexOf("($19.00)"));
        // The first entry is the top-up; its detail names the amount charged and the funding card.
        row(host, R.id.zone_cash_history_list, 0);
        assertShows(host, "$20.00 charged to Visa ending in 1111", "Dana Parker");
        host.back();

        host.current(ZoneCashDetailActivity.class).findViewById(R.id.fundingSourceButton).performClick();
        host.settle();
        host.click(R.id.ccButton);
        // Row 1 of the card list is the Mastercard; picking it returns to the wallet screen with
        // that card as funding.
        row(host, R.id.cardList, 1);
        host.current(ZoneCashDetailActivity.class);
        assertShows(host, "Mastercard ending in 4444");
    }

    @Test
    public void autoRefillIsSentOnlyWhenTheAmountChanges() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Wallet");
        assertShows(host, "Your wallet is recharged automatically when the balance drops below $5.00.", "Off");
        // Toasts are counted from here, so any toast shown while the screen opened does not count.
        int toasts = ShadowToast.shownToastCount();
        // the stored refill amount ($20.00): nothing to send
        choose(host, R.id.zcdRechargeSpinner, "$20.00");
        // Choosing the amount already stored sends nothing, so no toast appears.
        assertEquals(toasts, ShadowToast.shownToastCount());
        choose(host, R.id.zcdRechargeSpinner, "$30.00");
        // A different amount is sent once and confirmed by a single toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Wallet updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createFamilyFundedByAWallet() {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Family Account");
        host.current(FamilyAccountSelectActivity.class);
        host.click(R.id.createFamilyBtn);
        host.type(R.id.createFamilyNameTextBox, "Weekend Crew");
        // Creating without a funding source shows an alert and leaves the form open.
        host.click(R.id.createFamilyButton);
        assertShows(host, "Funding Source Required");
        host.dialogClick(R.id.btnOk);

        host.click(R.id.createFamilyWalletAddBtn);
        host.current(ZoneCashAccountListActivity.class);
        assertShows(host, "Fund Family Account");
        // Choosing the first wallet from the wallet list returns to the create form with that
        // wallet as funding.
        row(host, R.id.parker_zonecash_list, 0);
        host.current(FamilyAccountCreateActivity.class);
        assertShows(host, "Weekend Crew", "dana.parker@example.com", "Savannah Wallet");
        host.click(R.id.createFamilyButton);
        assertShows(host, "Family Account Created");
        host.dialogClick(R.id.btnOk);

        host.current(FamilyAccountSelectActivity.class);
        // the name travels encrypted, so the stand-in names the new family after the parker
        assertEquals(2, ((ListView) host.view(R.id.parker_family_account_owned_list)).getAdapter().getCount());
        assertShows(host, "Parker Household", "Parker Family");

        // the family's wallet, from the owner's manage screen
        row(host, R.id.parker_family_account_owned_list, 0);
        // The manage screen opens the family's wallet history, titled with the wallet name.
        host.click(R.id.walletDetailsView);
        host.current(ZoneCashHistoryActivity.class);
        assertShows(host, "Savannah Wallet History", "Current balance: $25.00");
        // back on the manage screen, the family id still lists the pending invitation
        host.back().click(R.id.addMemberButton).current(FamilyAccountInviteActivity.class);
        assertShows(host, "alex.parker@example.com");
        // the wallet history was left for good
        host.back().current(FamilyAccountSelectActivity.class);
        // After leaving the family screen, back does not reopen the wallet history, so that screen
        // is not kept in the back stack.
        assertFalse(host.back().current() instanceof ZoneCashHistoryActivity);
    }

    @Test
    public void familyItemsFollowSettingsAndStartScreenWithoutFamilies() {
        // With both features turned off in settings, the side menu has neither entry.
        AppHost host = new AppHost().setting("familyaccountbillingenabled", "0").setting("zonecashenabled", "0").startSignedIn();
        List<String> labels = menuLabels(host);
        assertFalse(labels.toString(), labels.contains("Family Account") || labels.contains("Wallet"));

        // A new host with no families opens the family start screen.
        host = AppHost.startWith("family", NO_FAMILIES);
        host.menu("Family Account");
        host.current(FamilyAccountStartActivity.class);
        assertShows(host, "Join a Family Account", "Create a Family Account");
        host.click(R.id.joinFamilyButton);
        host.type(R.id.joinFamilyTextBox, "LEE-2024").click(R.id.joinFamilyButton);
        // A code of the wrong form is refused on the spot with an alert.
        assertShows(host, "Please enter a valid invitation code.");
        host.dialogClick(R.id.btnOk);
        // a well-formed code that no family sent
        host.type(R.id.joinFamilyTextBox, "LEEFAM2024").click(R.id.joinFamilyButton);
        host.current(JoinFamilyAccountActivity.class);
        assertShows(host, "This invitation could not be accepted.");
    }

    @Test
    public void ownerInvitesCancelsRemovesAndDeletes() throws Exception {
        AppHost host = new AppHost().startSignedIn();
        host.menu("Family Account");
        // each family list binds the rows its adapter holds, old and added
        addRow(host, R.id.parker_family_account_owned_list, new PParkerFamilyAccount(new JSONObject("{\"name\": \"Kim Family\"}")));
        assertShows(host, "Parker Household", "Kim Family");
        row(host, R.id.parker_family_account_owned_list, 0);
        host.current(FamilyAccountManageActivity.class);
        // The first owned family starts with one member, one pending invitation and a card as
        // funding.
        assertShows(host, "Members: 1", "Pending invitations: 1", "Sam Parker", "Visa-1111");

        host.click(R.id.addMemberButton);
        host.current(FamilyAccountInviteActivity.class);
        host.type(R.id.inviteMemberNameBox, "Riley Parker").type(R.id.emailBox, "riley.parker@example.com");
        host.click(R.id.sendInviteButton);
        assertShows(host, "Invitation Sent");
        host.dialogClick(R.id.btnOk);
        assertShows(host, "alex.parker@example.com", "riley.parker@example.com");
        // Row 1 is the invitation just sent, after the one from the start data; tapping it asks to
        // cancel it.
        row(host, R.id.pendingFamilyInviteList, 1);
        assertShows(host, "Do you want to cancel this invitation?");
        host.dialogClick(R.id.btnOk);
        assertFalse(host.texts().contains("riley.parker@example.com"));
        // After the cancel the invitation is added back through the adapter, and the list must
        // show it with the others.
        addRow(host, R.id.pendingFamilyInviteList, new PFamilyAccountInvite(new JSONObject("{\"contact_info\": \"riley.parker@example.com\"}")));
        assertShows(host, "alex.parker@example.com", "riley.parker@example.com");

        host.back();
        row(host, R.id.parker_family_account_owned_list, 0);
        // Adds a member through the adapter, then opens row 0, the member from the start data.
        addRow(host, R.id.manageFamilyMemberList, new PFamilyAccountMember(new JSONObject("{\"name\": \"Riley Parker\"}")));
        assertShows(host, "Sam Parker", "Riley Parker");
        row(host, R.id.manageFamilyMemberList, 0);
        host.current(FamilyAccountManageMemberActivity.class);
        assertShows(host, "Sam Parker", "sam.parker@example.com");
        // Member fields must never show the literal text "null".
        assertFalse(host.texts().contains("null"));
        host.click(R.id.removeMemberButton);
        host.dialogClick(R.id.btnOk);
        host.current(FamilyAccountManageActivity.class);
        // Removing the only member leaves a count of zero and the empty-list message.
        assertShows(host, "Members: 0", "No members yet.");

        host.click(R.id.editFamilyButton);
        // Deleting is reached from the edit screen, and after confirmation the family is gone from
        // the owned list.
        host.click(R.id.deleteFamilyButton);
        host.dialogClick(R.id.btnOk);
        assertShows(host, "Family Account Deleted");
        host.dialogClick(R.id.btnOk);
        host.current(FamilyAccountSelectActivity.class);
        assertFalse(host.texts().contains("Parker Household"));
    }

    @Test
    public void inviteErrorsEachGetTheirMessage() {
        // what the owner types, in order: a member, an invited contact, themself; then nobody valid
        AppHost host = AppHost.startWith("family.contacts_to_invite", "[{\"name\": \"Sam\", \"contact_info\": \"sam.parker@example.com\"},"
                + " {\"name\": \"Alex\", \"contact_info\": \"alex.parker@example.com\"},"
                + " {\"name\": \"Me\", \"contact_info\": \"dana.parker@example.com\"}]");
        host.menu("Family Account");
        row(host, R.id.parker_family_account_owned_list, 0);
        host.click(R.id.addMemberButton);

        // A short digit string is neither an email nor a phone number and gets a plain alert, not
        // the invalid-contact one.
        host.type(R.id.emailBox, "91255501").click(R.id.sendInviteButton);
        assertShows(host, "Please enter a valid email address or phone number.");
        host.dialogClick(R.id.btnOk);

        String[] messages = {"This person is already a member of the family account.",
            "An invitation has already been sent to this contact.", "You cannot invite the owner of the family account.",
            "The email address or phone number is not valid."};
        // Each typed value pairs with the message at the same index; the last, a ten-digit number
        // not in the contacts list, is reported as not valid.
        String[] typed = {"sam.parker@example.com", "alex.parker@example.com", "dana.parker@example.com", "9125550199"};
        for (int i = 0; i < messages.length; i++) {
            host.type(R.id.emailBox, typed[i]).click(R.id.sendInviteButton);
            assertShows(host, "Invalid Contact", messages[i]);
            host.dialogClick(R.id.btnOk);
        }
    }

    @Test
    public void memberJoinsWithCodeAndLeaves() {
        // The start data adds one family that has removed the parker.
        AppHost host = AppHost.startWith("family.member.removed", "[{\"id\": \"53\", \"name\": \"Kim Family\", \"owner_id\": \"2003\", \"wallet_id\": \"36\"}]");
        // a family that removed the parker is shown until the parker has seen the notice
        host.menu("Family Account");
        assertShows(host, "User Removed (Kim Family)");
        // Tapping the removed family shows the notice, and the entry is gone once it is dismissed.
        row(host, R.id.removed_family_account_list, 0);
        assertShows(host, "You have been removed from the family account.");
        host.dialogClick(R.id.btnOk);
        assertFalse(host.texts().contains("User Removed (Kim Family)"));

        joinLeeFamily(host);
        host.current(FamilyAccountSelectActivity.class);
        // After joining, the select screen lists the joined family with the owned one.
        assertShows(host, "Parker Household", "Lee Family");

        // The member list holds only the joined family, so row 0 opens its details with the
        // owner's name and email.
        row(host, R.id.parker_family_account_list, 0);
        host.current(FamilyAccountDetailsActivity.class);
        assertShows(host, "Lee Family", "Jordan Lee", "jordan.lee@example.com");
        // Leaving asks for confirmation and returns to the select screen without that family.
        host.click(R.id.leaveFamilyButton);
        host.dialogClick(R.id.btnOk);
        host.current(FamilyAccountSelectActivity.class);
        assertFalse(host.texts().contains("Lee Family"));
    }

    @Test
    public void parkOnAFamilyWallet() {
        AppHost host = new AppHost().startSignedIn();
        // Joining first makes the family button visible on the payment-method screen.
        joinLeeFamily(host);
        host.menu("New Parking Session");
        parkUntilPayment(host);
        host.click(R.id.faButton);
        host.current(FamilyAccountSelectActivity.class);
        // only the families the parker belongs to can pay, not the one they own
        assertShows(host, "Lee Family");
        assertFalse(host.texts().contains("Parker Household"));
        row(host, R.id.parker_family_account_list, 0);
        // Picking the family asks for confirmation, and the session then starts in zone 102.
        assertShows(host, "Please Confirm");
        host.dialogClick(R.id.btnOk);
        host.current(SessionActivity.class);
        assertShows(host, "102 - River St");
    }
}
