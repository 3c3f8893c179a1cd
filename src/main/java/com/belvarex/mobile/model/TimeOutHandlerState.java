package com.belvarex.mobile.model;

/**
 * Mutable flags read and written by the dialogs. Pass the same instance to every TimeOutHandler so
 * they agree on what is showing.
 */
public class TimeOutHandlerState {
    /*
     CONTEXT
         isComplete                 : false if not complete otherwise true (ERROR OR SUCCESS)
         isShowingTimeOutDialog     : if the timeout handler is being displayed
         userMoveOnTimeOut          : if user opted to go back to scanner
         isScanEndedButNotDisplayed : if the time out handler had to be killed and a new one to be created and displayed
     */
    public boolean isComplete;
    public boolean isShowingTimeOutDialog;
    public boolean userMoveOnTimeOut;
    public boolean isScanEndedButNotDisplayed;
}
