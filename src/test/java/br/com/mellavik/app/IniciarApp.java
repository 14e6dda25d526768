/*
 * Walks the app's chain of screens under Robolectric and prints each one. It starts the local API
 * server first, so screens that call the API get answers. Each turn builds the activity named by
 * the previous intent, prints its visible views, advances the main looper three seconds and takes
 * the next activity the application started. The walk ends when no further activity was started.
 */
package br.com.mellavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorGestorWebApi;

/**
 * The start under Robolectric (README): launches the app through the manifest's launcher intent,
 * with the web API stand-in running, lets the splash time pass and prints each screen that shows
 * with its texts. Not part of the test run: mvn -q test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        ServidorGestorWebApi servidor = Ambiente.iniciarServidor();
        // The launcher intent comes from the manifest; without one it is null and the loop never
        // runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("br.com.mellavik.app");
        while (intent != null) {
            // The class comes from the intent's component, so each screen is built with the extras
            // the previous screen put in its intent.
            Activity tela = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + tela.getClass().getSimpleName());
            mostrar(tela.getWindow().getDecorView());
            // Lets delayed work posted to the main looper within three seconds run before the next
            // intent is read.
            Ambiente.passarSplash();
            // Each call takes the next recorded intent off the list, and null ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        servidor.parar();
    }

    private static void mostrar(View view) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText extends TextView, so it must be tested before the TextView branch, or its hint
        // would never print.
        if (view instanceof EditText) {
            System.out.println("   [" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof ImageView) {
            // Prints the content description and adds a note when the drawable is a
            // BitmapDrawable.
            System.out.println("   <" + ((ImageView) view).getContentDescription() + (((ImageView) view).getDrawable() instanceof BitmapDrawable ? ": imagem guardada>" : ">"));
        } else if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                mostrar(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
