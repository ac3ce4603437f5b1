package br.com.draravel.contasteinventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void iniciaNaTelaDeLoginComAVersao() {
        iniciar();
        assertNotNull(activity.findViewById(R.id.btnEntrar));
        assertEquals("2.5.2", ((TextView) activity.findViewById(R.id.txtVersao)).getText().toString());
    }
}
