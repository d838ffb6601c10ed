/*
 * Writes one log document per call into the "marcacoes_log" collection under
 * FirebaseCollection.conta(), recording what happened to a Marcacao. Each public method switches
 * to the IO dispatcher, builds the same field map through createMap and calls set on a new auto-ID
 * document. The Firestore Task is returned without being awaited.
 */
package br.com.jalvolor.flit.core.service

import android.app.Activity
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.AppInfoConverter
import br.com.jalvolor.flit.core.firebase.converter.DispositivoConverter
import br.com.jalvolor.flit.core.model.Marcacao
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

class LogMarcacaoService(val activity: Activity)
{
	companion object
	{
		const val COLLECTION = "marcacoes_log"
		const val FIELD_MARCACAO_ID = "marcacao_id"
		const val FIELD_USUARIO_ID = "usuario_id"
		const val FIELD_RECUPERADO = "recuperado"
		const val FIELD_DISPOSITIVO = "dispositivo"
		const val FIELD_APPINFO = "appinfo"
		const val FIELD_DATA_ATUAL = "data_atual"
		const val FIELD_INVALIDO = "invalido"
	}
	
	private suspend fun collection(): CollectionReference = FirebaseCollection.conta().collection(COLLECTION)
	
	suspend fun recuperado(marcacao: Marcacao): Task<Void>
	{
		return withContext(IO) {
			// A missing user is stored as an empty usuario_id, while a null marcacao id is passed
			// through unchanged.
			collection().document().set(createMap(marcacao.id, marcacao.usuario?.id ?: "", true))
		}
	}
	
	suspend fun incompleto(usuarioId: String, marcacaoId: String): Task<Void>
	{
		return withContext(IO) {
			collection().document().set(createMap(marcacaoId, usuarioId, false))
		}
	}
	
	suspend fun invalido(usuarioId: String, marcacaoId: String): Task<Void>
	{
		return withContext(IO) {
			// Only this method sets invalido to true. incompleto and falhaRecuperacao write
			// identical flags (recuperado false, invalido false) and differ only in where the ids
			// come from.
			collection().document().set(createMap(marcacaoId, usuarioId, false, true))
		}
	}
	
	suspend fun falhaRecuperacao(marcacao: Marcacao): Task<Void>
	{
		return withContext(IO) {
			collection().document().set(createMap(marcacao.id, marcacao.usuario?.id ?: "", false))
		}
	}
	
	/**
	 * data_atual is a server-timestamp sentinel, so Firestore fills in the time when it stores the
	 * write, not the device clock.
	 */
	private suspend fun createMap(marcacaoId: String?, usuarioId: String, recuperado: Boolean, invalido: Boolean = false) = mapOf(
		FIELD_MARCACAO_ID to marcacaoId,
		FIELD_USUARIO_ID to usuarioId,
		FIELD_RECUPERADO to recuperado,
		FIELD_DISPOSITIVO to DispositivoConverter().toMapMarcacao(activity),
		FIELD_APPINFO to AppInfoConverter().toMap(),
		FIELD_DATA_ATUAL to FieldValue.serverTimestamp(),
		FIELD_INVALIDO to invalido
	)
}
