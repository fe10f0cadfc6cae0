package billing;

import android.content.Context;

/**
 * Stand-in for the billing (payment) service that PaymentActivity hands orders to. The real service
 * is not rebuilt: nothing can be paid here, so every order is answered unpaid.
 */
public class BillingService {
    public static final String STATE_UNPAID = "UNPAID";

    public static String pay(Context context, String order, String subject, String body, String price) {
        return STATE_UNPAID;
    }
}
