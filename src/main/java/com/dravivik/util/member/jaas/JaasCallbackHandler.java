package com.dravivik.util.member.jaas;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class JaasCallbackHandler
implements CallbackHandler {

    //******************************************************************//
    // Constants                                                        //
    //******************************************************************//

    private static final Logger logger = Logger.getLogger(JaasCallbackHandler.class.getName());

    //******************************************************************//
    // Instance Variables                                               //
    //******************************************************************//

    private String user;
    private char[] pass;

    //******************************************************************//
    // Initialization Methods                                           //
    //******************************************************************//

    public JaasCallbackHandler(String user, char[] pass) {
        this.user = user;
        this.pass = pass;
    }

    //******************************************************************//
    // Operational Methods                                              //
    //******************************************************************//

    public void clear() {
        if (pass != null) {
            for (int i = 0; i < pass.length; i++) {
                pass[i] = Character.MAX_VALUE;
                pass[i] = '\u0000';
            }
        }
        user = null;
        pass = null;
    }

    //******************************************************************//
    // CallbackHandler Methods                                          //
    //******************************************************************//
    
    public void handle(Callback[] callbacks)
    throws java.io.IOException,
    UnsupportedCallbackException
    {
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "handle", callbacks);
        
        if (callbacks == null) return;
        NameCallback userNameCallback = null;
        PasswordCallback passwordCallback = null;
        for (int i = 0; i < callbacks.length; i++) {
            Callback cb = callbacks[i];
            if (cb == null) continue;
            if (cb instanceof NameCallback && userNameCallback == null) {
                userNameCallback = (NameCallback) cb;
            } else if (cb instanceof PasswordCallback && passwordCallback == null) {
                passwordCallback = (PasswordCallback) cb;
            } else if (cb instanceof TextOutputCallback) {
                TextOutputCallback tcb = (TextOutputCallback ) cb;
                logger.fine("TextOutputCallback: " + tcb.getMessage());
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }

        if (userNameCallback == null) {
            throw new java.io.IOException("Missing user name callback");
        }
        
        if (passwordCallback == null) {
            throw new java.io.IOException("Missing password callback");
        }
        
        userNameCallback.setName(user);
        passwordCallback.setPassword(pass);
        
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "handle");
    }

}
