/*
 * Persists the last notification time as epoch milliseconds and rebuilds a LocalDateTime from that
 * long on each read.
 */
package br.com.jalvolor.flit.core.preference

import android.content.Context
import androidx.core.content.edit
import br.com.jalvolor.flit.core.utils.newDateTime
import org.joda.time.LocalDateTime

class LembretePontoPreference(context: Context) {

    /**
     * This private-mode file backs both the getter and the setter. With no stored value, the
     * getter falls back to one day before newDateTime(), so a first check sees yesterday.
     */
    private val preferences = context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)

    /// Data da ultima notificacao, salva em milissegundos
    var dataUltimaNotificacao: LocalDateTime
        set(value) { preferences.edit { putLong(LAST_NOTIFICATION, value.toDateTime().millis) } }
        get() { return LocalDateTime(preferences.getLong(LAST_NOTIFICATION, newDateTime().minusDays(1).toDateTime().millis)) }

    // Companion
    companion object {
        private const val NAME_PREFERENCE = "lembrete_ponto_preference"
        private const val LAST_NOTIFICATION = "ultima_notificacao"
    }
}
