/*
 * Holds the state of a consent step and runs the matching subscribe task once the user confirms. A
 * caller first picks a mode with one of the setMode methods, which stores the parameters that mode
 * needs and clears the progress flag. setOK then dispatches on that mode, and the task reports
 * back through the listener or callback methods this class implements. Observers watch
 * progressStatus for a busy indicator and response for the outcome: 1 after a finished or
 * confirmed step, 2 after cancel. The most recently constructed instance is reachable through
 * getInstance.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.task.BaseBundleTask;
import app.task.PrivateCardSubscribeTask;
import app.task.SubscribeTask;
import app.task.TicketCardSubscribeTask;

public class ConsentViewmodel extends ViewModel
        implements SubscribeTask.SubscribeListener,
                   BaseBundleTask.TaskCallback<Bundle> {

    /**
     * Outcome code for observers: 1 when the step completes, 2 when cancelled.
     */
    private MutableLiveData<Integer> response = new MutableLiveData<>();
    private MutableLiveData<Boolean> progressStatus = new MutableLiveData<>();
    /**
     * Overwritten by each constructor call, so getInstance returns the most recently created view
     * model.
     */
    private static ConsentViewmodel instance;
    //0: login 1: version 2: subcribescreen 3: ticketsubscribe 4:private
    private int mode;


    //subscribe param
    private SubscribeParam sParam;
    //ticket param
    private SubscribeTicket tParam;

    //private params
    private SubscribePrivate pParam;
    public ConsentViewmodel() {
        instance = this;
    }
    public static ConsentViewmodel getInstance(){
        return instance;
    }

    @Override
    public void createProgress() {
        // postValue lets a task call this from any thread; observers receive the latest value on
        // the main thread.
        progressStatus.postValue(true);
    }

    @Override
    public void dismisProgress() {
        progressStatus.postValue(false);
    }

    @Override
    public void showConsent(String message) {

    }

    @Override
    public void confirmSMS(String CardID, String OTP, String TransID, String Level) {

    }

    @Override
    public void watingSMS(String CardID, String OTP, String TransID) {

    }

    @Override
    public void onPreExecute() {

    }


    @Override
    public void onProgressUpdate(final Bundle data) {


    }

    @Override
    public void onCancelled() {


    }

    @Override
    public void onAttatchAgain() {

    }

    public int getMode() {
        return mode;
    }

    public SubscribeParam getSParam() {
        return sParam;
    }

    public SubscribeTicket getTParam() {
        return tParam;
    }

    public MutableLiveData<Boolean> getProgressStatus() {
        return progressStatus;
    }

    public MutableLiveData<Integer> getResponse() {
        return response;
    }

    public SubscribePrivate getPParam() {
        return pParam;
    }

    public void setModeLogin(){
        mode=0;
        progressStatus.postValue(false);
    }

    public void setModeVersion(){
        mode=1;
        progressStatus.postValue(false);
    }
    public void setModeSubscrib(String otp){
        mode=2;
        // Removes every "OL" occurrence from the OTP before storing it, e.g. "OL1234" becomes
        // "1234".
        sParam=new SubscribeParam(otp.replace("OL",""));
        progressStatus.postValue(false);
    }
    public void setModeTicket(String otp, String rand){
        mode=3;
        tParam=new SubscribeTicket(otp,rand);
        progressStatus.postValue(false);
    }

    public void setModePrivate(String CardID, String OTP,String level){
        mode=4;
        pParam=new SubscribePrivate(CardID,OTP,level);
        progressStatus.postValue(false);
    }

    public void setCancel(){

        // setValue must run on the main thread, unlike the postValue calls in the progress
        // callbacks.
        response.setValue(2);
    }


    @Override
    public void onPostExecute(Bundle result) {
        // The bundle's "task" string tells which Bundle task finished; both known tasks end the
        // same way, with progress off and response 1, and any other task value changes nothing.
        if (result.getString("task").contentEquals("privatecardsub")) {
            progressStatus.setValue(false);
            response.setValue(1);
        }else if (result.getString("task").contentEquals("ticketcardsub")) {
            progressStatus.setValue(false);
            response.setValue(1);
        }
    }

    /**
     * Modes 0 and 1, and any other value, need no task and report 1 at once. Mode 2 runs
     * SubscribeTask and finishes in loadSubscribeSuccess; modes 3 and 4 run Bundle tasks that
     * finish in onPostExecute.
     */
    public void setOK(Context context) {
        if(mode==2){
            progressStatus.setValue(true);
            new SubscribeTask(context, sParam.cardId, "", "", null,this).execute(0);
        }else if(mode==4){
            progressStatus.setValue(true);
            AsyncTask<Bundle, Bundle, Bundle> task = new PrivateCardSubscribeTask(context, this);
            // The request carries the card id, OTP and level stored by setModePrivate.
            Bundle request = new Bundle();
            request.putString("CardID", pParam.cardId);
            request.putString("otp", pParam.totp);
            request.putString("level", pParam.level);
            task.execute(request);
        }else if(mode==3){

            AsyncTask<Bundle, Bundle, Bundle> task = new TicketCardSubscribeTask(context, this);
            Bundle request = new Bundle();
            request.putString("serial", tParam.serial);
            task.execute(request);

        }else{
            response.setValue(1);
        }
    }

    @Override
    public void onAllFinished(){

    }
    @Override
    public void loadSubscribeSuccess(String cardId, String serial) {
        {
            progressStatus.setValue(false);
            response.setValue(1);
        }
    }
}
