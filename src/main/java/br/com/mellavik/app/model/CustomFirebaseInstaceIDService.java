/*
 * On a new Firebase messaging token, saves it as googleToken in the login preferences and calls
 * Utils.updateToken, skipping both when the stored value already equals it ignoring case.
 */
package br.com.mellavik.app.model;

import br.com.mellavik.app.util.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;

// Esta classe recebe atualizações do token firebase
public class CustomFirebaseInstaceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token){
        String googleToken = Utils.getPreferences(getApplicationContext(), "login", "googleToken", "");

        if(!googleToken.equalsIgnoreCase(token)){
            Utils.setPreferences(getApplicationContext(), "login", "googleToken", token);
            Utils.updateToken(getApplicationContext());
        }
    }
}
