/*
 * Keeps the connection record in the private preferences file "collegamento": origin, encrypted
 * token, user fields, company and phone name. salva writes origin, token and phone name, then
 * hands user and company to aggiorna, which later refreshes can also call alone; leggi rebuilds a
 * Salvato from these keys.
 */
package it.lanlelia.crm

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistenza del collegamento. Il token e salvato cifrato tramite [Chiave].
 */
class Archivio(context: Context) {
    private val p = context.getSharedPreferences("collegamento", Context.MODE_PRIVATE)

    data class Salvato(
        val origine: String,
        val token: String,
        val utente: Utente,
        val azienda: String,
        val nomeTelefono: String,
    )

    fun leggi(): Salvato? {
        val origine = p.getString("origine", null) ?: return null
        val cifrato = p.getString("token", null) ?: return null
        // If the stored token cannot be decrypted, the whole record reads as absent even though
        // the other keys remain.
        val token = Chiave.decifra(cifrato) ?: return null
        // Missing strings become empty, admin_tag becomes false and dipendente becomes true.
        return Salvato(
            origine = origine,
            token = token,
            utente = Utente(
                nome = p.getString("nome", "") ?: "",
                cognome = p.getString("cognome", "") ?: "",
                gestisceTag = p.getBoolean("admin_tag", false),
                dipendente = p.getBoolean("dipendente", true),
            ),
            azienda = p.getString("azienda", "") ?: "",
            nomeTelefono = p.getString("nome_telefono", "") ?: "",
        )
    }

    fun salva(origine: String, c: Collegato, nomeTelefono: String) {
        p.edit()
            .putString("origine", origine)
            .putString("token", Chiave.cifra(c.token))
            .putString("nome_telefono", nomeTelefono)
            .apply()
        // This is a second apply, so the two edits are not committed together.
        aggiorna(c.utente, c.azienda)
    }

    fun aggiorna(u: Utente, azienda: String) {
        p.edit()
            .putString("nome", u.nome)
            .putString("cognome", u.cognome)
            .putBoolean("admin_tag", u.gestisceTag)
            .putBoolean("dipendente", u.dipendente)
            .putString("azienda", azienda)
            .apply()
    }

    /** Indica se la scheda tag e gia stata aperta. */
    var tagGiaAperto: Boolean
        get() = p.getBoolean("tag_gia_aperto", false)
        set(valore) = p.edit().putBoolean("tag_gia_aperto", valore).apply()

    fun dimentica() {
        // Clearing also resets tagGiaAperto to false.
        p.edit().clear().apply()
        Chiave.elimina()
    }
}
