/*
 * Runs the first-run registration screen. On resume it handles a reset request, requests
 * permissions when no superuser access is found, then asks the application to check
 * initialization. That callback shows the player code and starts a Timer that runs PlayerInitTask
 * every five seconds. Each run queries the init API with the player code, stores owner data and
 * the auth code, broadcasts it and switches to ShowActivity on success. The demo button skips
 * polling by saving mDemoCode as the player code; polling stops on pause and before switching.
 */
package com.pririvex.anysign.anysignjs.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.AnySignApplication;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.retrofit.DTO.InitResult;
import com.pririvex.anysign.anysignjs.retrofit.RetrofitGenerator;
import com.pririvex.anysign.anysignjs.view.InitializationActivity;
import com.pririvex.anysign.anysignjs.view.ShowActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class InitializationFragment extends AnySignFragment {

    /**
     * Saved as the player code and broadcast when the demo button is pressed.
     */
    private static final String mDemoCode = "00000000";

    private TextView mAlertRegistrationText;
    private Button mDemo;
    /**
     * Both timer fields are null while not polling; stopTask cancels them and sets them back to
     * null.
     */
    private Timer initTimer = null;
    private TimerTask initTask = null;

    /**
     * Requires the fragment to be attached; getActivity() is not checked.
     */
    private AnySignApplication getAnysignApplication() {
        return (AnySignApplication) getActivity().getApplication();
    }

    /**
     * Puts a space after every pair of characters: "ABCD1234" becomes "AB CD 12 34 ", and an
     * odd-length "ABCDE" becomes "AB CD E".
     */
    private void setCodeView() {
        ((TextView) getView().findViewById(R.id.lb_code_alert)).setText("  " + AnySignPreferences.getInstance().getPlayerCode().replaceAll("..", "$0 "));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ANYSIGN", "InitializationFragment.onCreateView");
        View view = inflater.inflate(R.layout.fragment_init_main, container, false); //inflate переоборажаем xml вид в java обьект
        mAlertRegistrationText = view.findViewById(R.id.lb_title_alert);
        mDemo = view.findViewById(R.id.ibDemo);
        // INVISIBLE hides the button but keeps its layout space.
        if (AnySignPreferences.getInstance().isInitialized()){
            mDemo.setVisibility(View.INVISIBLE);
        }
        mDemo.setOnClickListener( (v) -> demoButtonClickEvent());
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("ANYSIGN", "InitializationFragment.onResume");
        // A reset replaces the whole flow, so nothing else runs on this resume.
        if (checkIsNeedReset()) return;

        // When permissions are requested, the flow continues later in onAfterPermissionsGranted.
        if (!checkPermissions()) return;

        getAnysignApplication().checkInitialization(new InitializationCallback());

    }

    @Override
    public void onPause() {
        super.onPause();
        stopTask();
    }

    private boolean checkIsNeedReset(){
        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("RESET_APP", false)){
            getAnysignApplication().reset(intent.getBooleanExtra("RESET_APP_SAVE_CODE", false));
            return true;
        }
        return false;
    }

    /**
     * Permissions are checked only when checkSU_AndSave returns false; with superuser access this
     * returns true straight away.
     */
    private boolean checkPermissions(){
        InitializationActivity initializationActivity = (InitializationActivity)getActivity();
        if (!Misc.checkSU_AndSave(AnySignPreferences.getInstance())){ //если нет суперюзера то...
            if (!initializationActivity.isPermissionsGranted()){ //если нет вайс пермишшнов то запросим их
                initializationActivity.doRequestPermissions();
                return false;
            }
        }
        return true;
    }

    /**
     * doPrepareThings runs before checkInitialization, both posted to the UI thread.
     */
    public void onAfterPermissionsGranted() { //эта функция вызывается после того, как даны пермишшны
        getActivity().runOnUiThread( () -> {
            getAnysignApplication().doPrepareThings();
            getAnysignApplication().checkInitialization(new InitializationCallback());
        });
    }

    private void startTask() { //стартуем проверку по таймеру считываем код с АПИ сервера
        Log.d("ANYSIGN", "InitializationFragment.startTask");
        // An already initialized player skips polling and goes straight to the show screen.
        if (AnySignPreferences.getInstance().isInitialized()) {
            startShowActivity();
            return;
        }

        initTask = new PlayerInitTask(getActivity().getApplicationContext());
        initTimer = new Timer("playerInitTimer");
        // Delay 0 and period 5000 ms: the first request goes out at once, then one every 5 s until
        // stopTask. run() executes on the Timer's own thread.
        initTimer.schedule(initTask, 0, 5000);
    }

    private void stopTask() {
        Log.d("ANYSIGN", "InitializationFragment.stopTask");
        if (initTimer != null) {
            // Cancelling stops future runs; a run already in progress still finishes.
            initTimer.cancel();
            initTimer = null;
        }
        if (initTask != null) {
            initTask.cancel();
            initTask = null;
        }
    }

    /**
     * Polling is stopped first so a running task can't switch screens in parallel. The broadcast
     * uses the extra key "player_code", whereas sendAuthCodeIntent uses "code".
     */
    private void demoButtonClickEvent() {
        stopTask();
        AnySignPreferences.getInstance().savePlayerCode(InitializationFragment.mDemoCode);
        getActivity().sendBroadcast(new Intent("com.pririvex.anysign.anysignjs.set_auth_code").putExtra("player_code", InitializationFragment.mDemoCode));
        startShowActivity();
        // startShowActivity only posts its screen switch, so this hide runs before that switch.
        mDemo.setVisibility(View.GONE);
    }

    /**
     * Can be called from the timer thread inside PlayerInitTask.run; the flag is saved before the
     * UI work is posted.
     */
    private void startShowActivity() {
        stopTask();
        AnySignPreferences.getInstance().saveInitializationWas(true);
        this.runOnUiThread( () -> {
            if (getActivity() == null) {
                Log.w("ANYSIGN", "InitializationFragment.startShowActivity getActivity() == null");
                return;
            }
            Log.w("ANYSIGN", "InitializationFragment.startShowActivity");
            mAlertRegistrationText.setVisibility(View.GONE);
            showMessage(getContextString(R.string.initialization_success));
            Intent showActivityIntent = new Intent(getActivity(), ShowActivity.class);
            showActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish(); //завершаем текущую
            getActivity().startActivity(showActivityIntent); //запускаем новую
        });
    }

    /**
     * The no-auth error gets the custom shield toast, which is built on the UI thread; any other
     * error uses a plain toast.
     */
    private void showErrorToast(int errorStrId){
        if (errorStrId == R.string.initialization_error_player_no_auth){
            runOnUiThread(() -> showToastWithShield(errorStrId));
        } else {
            showMessage(getContextString(errorStrId));
        }
    }

    private void showToastWithShield(int messageId) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_with_shield,
                getActivity().findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(messageId);
        Toast toast = new Toast(getContext().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Passed to AnySignApplication.checkInitialization; when the app reports it is initialized,
     * the code view is filled and polling starts on the UI thread.
     */
    public final class InitializationCallback {

        public InitializationCallback() {
        }

        public void onAppInitialized() {
            runOnUiThread( () -> {
                setCodeView();
                startTask();
            });
        }
    }

    /**
     * One polling step per timer tick. Each failure branch returns and waits for the next tick
     * instead of stopping the timer.
     */
    private final class PlayerInitTask extends TimerTask {

        private final Context context;

        private PlayerInitTask(Context context){
            this.context = context;
        }

        @Override
        public void run() {
            // Runs do nothing until the intro has been shown, but the timer keeps firing.
            if(AnySignPreferences.getInstance().wasIntroShowed() == false){
                return;
            }
            // Without a network the message is shown again on every 5 s tick.
            if (!checkOnInternetConnection()){
                showMessage(getContextString(R.string.initialization_internet_is_not_found));
                return;
            }
            InitResult initResult;
            try {
                initResult = getDataFromServer();
            } catch (Exception e){
                Log.e("ANYSIGN", "PlayerInitTask.getDataFromServer Exception: " + e.toString());
                showMessage(getString(R.string.network_error_unknown));
                return;
            }

            // Retrofit's body() is null for an unsuccessful HTTP response; that is only logged.
            if (initResult == null) {
                Log.e("ANYSIGN", "PlayerInitTask.getDataFromServer initResult is NULL");
                return;
            }

            if (initResult.getHas_owner_data()){
                AnySignPreferences.getInstance().saveOwnerData(initResult.getUsername(), initResult.getEmail(), initResult.getCreated_at());
            }

            // The auth code is handled before success is checked, so it is stored and broadcast
            // even when the result reports an error.
            processAuthCode(initResult);

            if (!initResult.getSuccess()){
                showErrorToast(initResult.getErrorStrId());
            } else {
                // Leaves the screen only while still attached; otherwise the tick just logs.
                if (getContext() != null){
                    startShowActivity();
                } else {
                    Log.w("ANYSIGN", "PlayerInitTask.getDataFromServer getContext() == null");
                }
            }
        }

        /**
         * A non-empty code is saved and broadcast. An empty one keeps the saved code, and
         * "NOTHING" is broadcast only when no code has been saved, which happens on every tick
         * until one arrives.
         */
        private void processAuthCode(InitResult initResult) {
            String authCode = initResult.getAuth_code();
            AnySignPreferences preferences = AnySignPreferences.getInstance();
            Log.w("ANYSIGN", "PlayerInitTask.processAuthCode, authCode received: " + (authCode != null && !authCode.isEmpty()));
            if (authCode != null && !authCode.isEmpty()){
                preferences.saveAuthCode(authCode);
                sendAuthCodeIntent(authCode);
            } else {
                String savedAuthCode = preferences.getAuthCode();
                if (savedAuthCode == null || savedAuthCode.isEmpty()) {
                    sendAuthCodeIntent("NOTHING");
                }
            }
        }

        /**
         * Uses the application context captured when the task was created, so broadcasting works
         * even after the fragment detaches.
         */
        private void sendAuthCodeIntent(String code){
            Intent intent = new Intent("com.pririvex.anysign.anysignjs.set_auth_code");
            intent.putExtra("code", code);
            context.sendBroadcast(intent);
        }

    }

    /**
     * A synchronous Retrofit call on the calling thread: IOException on network failure, a null
     * body for an unsuccessful response.
     */
    private static InitResult getDataFromServer() throws IOException { //этот метод с АПИ сервера берет код к устройству
        return RetrofitGenerator.getAnySignService().
                initApp(AnySignPreferences.getInstance().getPlayerCode())
                .execute()
                .body();
    }
}
