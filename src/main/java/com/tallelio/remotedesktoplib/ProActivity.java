/*
 * Shows the pro-version offer screen and runs a Google Play in-app billing (API version 3)
 * purchase flow. onCreate wires the navigation buttons, which return a result code and close, and
 * binds the billing service. Once connected, the service connection either records an existing
 * verified purchase or reveals the upgrade button. Pressing it requests a buy intent whose outcome
 * reaches onActivityResult under request code 5, where the signature is verified before the pro
 * flag is saved to shared preferences. The billingService field is shared by all of these and is
 * null until the service connects.
 */
package com.tallelio.remotedesktoplib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public final class ProActivity extends Activity
{
  private IInAppBillingService billingService;
  private ServiceConnection billingConnection;
  private ImageButton upgradeButton;
  private Button buyButton;

  /**
   * Reads RESPONSE_CODE from the result intent's extras, accepting an Integer or a Long narrowed
   * to int; a missing value counts as 0, the billing OK code, and any other type throws.
   */
  public static int getResponseCode(Intent data)
  {
    int result = 0;
    Object iR = data.getExtras().get("RESPONSE_CODE");
    if (iR == null)
      result = 0;
    else
      if ((iR instanceof Integer))
        result = ((Integer)iR).intValue();
      else
        if ((iR instanceof Long))
          result = (int)((Long)iR).longValue();
        else {
          throw new RuntimeException("Unexpected type for intent response code: " + iR.getClass().getName());
        }

    return result;
  }

  /**
   * Asks the billing service for owned in-app items and returns true as soon as one record
   * verifies against its signature with the key from getPublicKey. A response code other than 0 or
   * a missing list gives false.
   */
  private boolean hasVerifiedPurchase() throws RemoteException
  {
    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
    if (RemoteDesktopActivity.getResponseCode(ownedItems) != 0)
      return false;
    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    if ((purchaseDataList == null) || (signatureList == null))
      return false;
    // Records and signatures are paired by index, and the loop stops at the end of the shorter
    // list.
    for (int i = 0; (i < purchaseDataList.size()) && (i < signatureList.size()); i++) {
      if (PurchaseVerifier.verifyPurchase(RemoteDesktopActivity.getPublicKey(this), purchaseDataList.get(i), signatureList.get(i)))
        return true;
    }
    return false;
  }

  /**
   * Records the purchase by writing true under taysi in the private myPrefs file; apply writes to
   * disk asynchronously.
   */
  private void savePurchased()
  {
    SharedPreferences prefs = getSharedPreferences("myPrefs", 0);

    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("taysi", true);
    edit.apply();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only request code 5, the one used when launching the buy intent, is handled.
    if (requestCode == 5) {
      if (data == null) {
        DebugLog.logCode("iap0");
        finish();
      }
      else
      {
        int responseCode = getResponseCode(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // -1 is RESULT_OK and response 0 is billing OK; on this path the screen closes whether or
        // not the signature verifies.
        if ((resultCode == -1) && (responseCode == 0)) {
          if ((purchaseData != null) && (dataSignature != null))
          {
            if (PurchaseVerifier.verifyPurchase(RemoteDesktopActivity.getPublicKey(this), purchaseData, dataSignature))
            {
              savePurchased();
              FlurryAgent.logEvent("purok");
            }
            else
            {
              DebugLog.logCode("iap2");
            }
          }
          else {
            DebugLog.logCode("iap1");
          }
          finish();
        }
        else if (resultCode == -1)
        {
          DebugLog.logCode("iap3");
          finish();
        }
        else if (resultCode == 0)
        {
          // For a canceled flow, the screen closes only for billing responses 4 (item unavailable)
          // and 5 (developer error). Any other cancel, such as the user backing out, leaves the
          // offer open for another try.
          FlurryAgent.logEvent("purcan");
          if ((responseCode == 4) || (responseCode == 5))
          {
            buyButton.setVisibility(8);
            DebugLog.logCode("iap4");
            finish();
          }
        }
        else
        {
          // Any other result code is logged and closes the screen.
          DebugLog.logCode("iap5");
          finish();
        }
      }
    }
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.pro);
    // Lifts all StrictMode thread checks, so blocking billing calls made from main-thread
    // callbacks are not flagged.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    setTitle("Pro version offers");

    // Each navigation button finishes with its own result code (0, 2 or 4) so the calling activity
    // can tell which was pressed.
    Button listButton = (Button)findViewById(R.id.buttonList);
    listButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        setResult(0);
        finish();
      } } );
    Button settingsButton = (Button)findViewById(R.id.buttonSettings);
    settingsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        setResult(2);
        finish();
      } } );
    // The buy button stays disabled and gets no listener here; purchases go through upgradeButton.
    buyButton = ((Button)findViewById(R.id.buttonBuy));
    buyButton.setEnabled(false);

    Button helpButton = (Button)findViewById(R.id.buttonHelp);
    helpButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        setResult(4);
        finish();
      } } );
    upgradeButton = ((ImageButton)findViewById(R.id.upgradeButton));
    // Hidden (8 is View.GONE) until the billing connection confirms support and finds no verified
    // purchase.
    upgradeButton.setVisibility(8);
    upgradeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        FlurryAgent.logEvent("buy");
        try
        {
          // Requests a purchase intent for the product id in the pid string resource, with a null
          // developer payload.
          Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), (String)getResources().getText(R.string.pid), "inapp", null);

          int response = RemoteDesktopActivity.getResponseCode(buyIntentBundle);
          if (response == 0)
          {
            PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");

            if (pendingIntent != null) {
              // Request code 5 routes the outcome to onActivityResult.
              startIntentSenderForResult(pendingIntent.getIntentSender(), 5, new Intent(), 0, 0, 0);
            }
            else finish();

          }
          else if (response == 7)
          {
            // item is already owned
            if (hasVerifiedPurchase())
              savePurchased();
            else
              DebugLog.logCode("iap2");
            // The screen closes whether or not an owned purchase verified.
            finish();
          }
          else
          {
            DebugLog.logCode("iapreq0");
            finish();
          }
        }
        catch (Exception e)
        {
          // Any failure is logged and closes the screen. This includes a RemoteException from the
          // service and a call made while billingService is null.
          DebugLog.logCode("iapreq1");
          finish();
        }
      } } );
    // Runs on the main thread once binding completes; it checks support, then owned purchases, and
    // decides whether to offer the upgrade.
    billingConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        billingService = IInAppBillingService.Stub.asInterface(service);

        String packageName = getPackageName();
        try {
          // A nonzero answer means in-app billing is unavailable, so the upgrade button stays
          // hidden.
          int response = billingService.isBillingSupported(3, packageName, "inapp");

          if (response != 0) {
            FlurryAgent.logEvent("bnsup");
            return;
          }

          Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);

          response = RemoteDesktopActivity.getResponseCode(ownedItems);
          if (response == 0) {
            // All three lists must be present; if any key is missing, a billing error is logged
            // and the button stays hidden.
            if ((ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")) && (ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")) && (ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")))
            {
              ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
              ArrayList signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
              if ((purchaseDataList != null) && (signatureList != null))
              {
                for (int i = 0; (i < purchaseDataList.size()) && (i < signatureList.size()); i++) {
                  String purchaseData = (String)purchaseDataList.get(i);
                  String signature = (String)signatureList.get(i);

                  if (PurchaseVerifier.verifyPurchase(RemoteDesktopActivity.getPublicKey(ProActivity.this), purchaseData, signature))
                  {
                    // A verified purchase saves the flag and returns before the upgrade button can
                    // be shown.
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public final void run()
                      {
                        savePurchased();
                      }
                    });
                    return;
                  }

                }

              }

              // Reached when no record verified, including when either list is null, so the
              // upgrade is offered.
              FlurryAgent.logEvent("bsup");

              upgradeButton.setVisibility(0);
            }
            else {
              DebugLog.logEvent(DebugLog.Event.BILLING_ERROR);
            }
          } else
            DebugLog.logEvent(DebugLog.Event.BILLING_ERROR);
        }
        catch (RemoteException e)
        {
          DebugLog.logEvent(DebugLog.Event.BILLING_ERROR);
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        new StringBuilder("onServiceDisconnected()").append(name.getPackageName());
        // Cleared so onDestroy skips unbinding after the service is lost.
        billingService = null;
      } } ;
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

    // Setting the package makes the intent explicit, which bindService requires on newer Android
    // releases; flag 1 is BIND_AUTO_CREATE.
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, billingConnection, 1);
  }

  @Override
  protected final void onDestroy()
  {
    // Unbinding happens only while a service is connected; if the connection never completed or
    // was lost, no unbind is made.
    if (billingService != null) {
      unbindService(billingConnection);
    }
    super.onDestroy();
  }
}
