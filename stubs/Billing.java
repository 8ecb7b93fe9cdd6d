/*
 * Stand-in for the in-app purchase (billing) service behind GameBase's purchase members. There
 * is no billing service here: it always answers "unpaid". A request posted to it counts as sent
 * and is never answered (state 2, request sent: the store shows the unlock-code keypad, 26), there
 * is nothing on offer, unlock codes are always refused, and a purchase started never succeeds (the
 * state then reads 11, failed, which takes the game from the waiting screen 24 to the failure
 * screen 29 and back).
 *
 * Only a test may make a purchase succeed, by calling markPurchased(units) itself; nothing in
 * the game calls it. The state then reads 7 (purchased) with that amount until the game clears
 * the billing state (clearBillingState, called on entering screen 32 and by screen 27).
 */
public final class Billing {

    /** IAP state "request sent": leads from screen 24 to the unlock-code keypad 26. */
    static final int STATE_SENT = 2;
    /** IAP state "feed failed": leads from screen 24 to the failure screen 29. */
    static final int STATE_FAILED = 11;
    /** IAP state "item purchased". */
    static final int STATE_PURCHASED = 7;

    private static int state;
    private static long purchasedAmount;

    private Billing() {
    }

    /** Test hook: marks a purchase of `units` as done. Never called by the game. */
    public static void markPurchased(int units) {
        state = STATE_PURCHASED;
        purchasedAmount = units;
    }

    static void init() {
    }

    /** The service is there (the JAD enables IAP); it only never takes a payment. */
    static boolean isAvailable() {
        return true;
    }

    static int getState() {
        return state;
    }

    /** The request goes out; no answer ever comes back. */
    static void postRequest(String request, long timeout) {
        state = STATE_SENT;
    }

    static String getPendingRequest() {
        return null;
    }

    /** No payment type: never equal to "sms_2d" or "cc_2d". */
    static String getPaymentType() {
        return "none";
    }

    static String getPaymentType(int item, String shop) {
        return "none";
    }

    static int getCarrierId() {
        return 0;
    }

    static int getCashMethod() {
        return 0;
    }

    static String[] getCountryInfo() {
        return null;
    }

    static int getItemCount(String shop) {
        return 0;
    }

    static String getItemName(int item, String shop) {
        return "";
    }

    static String getItemCode(int item, String shop) {
        return "";
    }

    static int getItemTextIndex(int item, String shop) {
        return 1;
    }

    static int getIconIndex(int item, String shop) {
        return 1;
    }

    static long getItemPrice(int item, String shop) {
        return 0;
    }

    static int getAmount(int item, String shop) {
        return 0;
    }

    static String getItemInfo(int item, String shop, String price, int field) {
        return "";
    }

    static String getShopKey() {
        return "";
    }

    static int getOfferCount() {
        return 0;
    }

    static long getRemainingWait() {
        return 0L;
    }

    static int getStatus() {
        return 0;
    }

    static long getCode() {
        return 0L;
    }

    static long getPurchasedAmount() {
        return purchasedAmount;
    }

    static void startPurchase() {
        state = STATE_FAILED;
    }

    static void startPurchase(int item, String shop) {
        state = STATE_FAILED;
    }

    static void requestPurchase(int item, String shop) {
        state = STATE_FAILED;
    }

    static void startAlternatePurchase() {
        state = STATE_FAILED;
    }

    static void cancel() {
    }

    /** Forgets any purchase: the state reads unpaid again. */
    static void clearState() {
        state = STATE_FAILED;
        purchasedAmount = 0;
    }

    static boolean isBackPending() {
        return false;
    }

    /** Unlock codes are always refused. */
    static boolean checkCode(int code) {
        return false;
    }
}
