package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import br.com.mellavik.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void masksPlaceDigitsAndLetSeparatorsBeErased() {
        EditText data = new EditText(RuntimeEnvironment.getApplication());
        data.addTextChangedListener(Utils.Mask.insert("##/##/####", data));
        data.setText("2a5/12/19901");
        assertEquals("25/12/1990", data.getText().toString());
        data.setText("25/");
        assertEquals("25", data.getText().toString());

        EditText telefone = new EditText(RuntimeEnvironment.getApplication());
        telefone.addTextChangedListener(Utils.TelefoneMaskUtil.insert(telefone));
        telefone.setText("(11) 3333-44445");
        assertEquals("(11) 33334-4445", telefone.getText().toString());
        telefone.getText().delete(14, 15);
        assertEquals("(11) 3333-4444", telefone.getText().toString());
    }

    @Test
    public void dateCpfAndEmailRules() {
        assertTrue(Utils.isDate("29/02/2020"));
        assertFalse(Utils.isDate("29/02/2021"));
        assertFalse(Utils.isDate("12/13/2020"));

        assertTrue(Utils.isCPF("529.982.247-25"));
        assertFalse(Utils.isCPF("529.982.247-24"));
        assertFalse(Utils.isCPF("529.982.247-15"));
        assertFalse(Utils.isCPF("111.111.111-11"));

        assertTrue(Utils.isEmail("membro@igreja.org.br"));
        assertFalse(Utils.isEmail("membro@"));
    }
}
