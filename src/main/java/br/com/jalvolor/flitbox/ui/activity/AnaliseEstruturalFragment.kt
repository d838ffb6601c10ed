/*
 * Shows a non-cancelable loading dialog that checks Firestore and then reconciles the locally
 * queued uploads with the server. It first does a write, read and delete round trip on a throwaway
 * ping document. Only if that passes does it walk the Room queue and compare each row with its
 * document in the marcacoes collection. The checks run on Dispatchers.IO and report progress
 * through changeMessage, which updates the dialog text on Main. On success the dialog dismisses
 * itself; on failure the retry and exit buttons are shown, and retry runs the same check again.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import br.com.jalvolor.flit.core.context.ScopedAppDialogFragment
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.dao.UploadFotoRoomDao
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.awaitSafe
import br.com.jalvolor.flit.core.extension.isSavedInServer
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.Marcacao
import br.com.jalvolor.flit.core.service.LogMarcacaoService
import br.com.jalvolor.flit.core.service.MarcacaoService
import br.com.jalvolor.flit.core.service.UsuarioService
import br.com.jalvolor.flit.core.utils.FirestoreUtils
import br.com.jalvolor.flitbox.R
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnaliseEstruturalFragment : ScopedAppDialogFragment() {

    //region Listener do fragment
    private var listener: Listeners? = null

    /**
     * The hosting activity must implement this, because onAttach rejects any other context; it is
     * called from onDismiss on every dismissal, whether after success or from the exit button.
     */
    interface Listeners {
        fun onFragmentAnaliseEstruturalClosed()
    }
    //endregion

    //region Override
    companion object {
        /**
         * Used both as the FragmentManager tag in newInstance and as the log tag.
         */
        private const val TAG = "LoadingFragment"
        private const val COLLECTION_PING = "firestore_ping"
        private const val FIELD_DATA = "data"

        /**
         * Shows the dialog right away, so callers get back a fragment that is already showing and
         * must not call show again; isCancelable false blocks back-press and outside-touch
         * dismissal.
         */
        fun newInstance(fragmentManager: FragmentManager): AnaliseEstruturalFragment {
            val fragment = AnaliseEstruturalFragment()
            fragment.showsDialog = true
            fragment.isCancelable = false
            fragment.show(fragmentManager, TAG)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_loading, container, false)
        view.findViewById<TextView>(R.id.loading_message_text).text = getString(R.string.loading_fragment_carregando_message)
        // Both buttons start hidden and only appear when verificar's structure check fails.
        view.findViewById<MaterialButton>(R.id.loading_checar_button).visibility = View.GONE
        view.findViewById<Button>(R.id.loading_sair_button).visibility = View.GONE
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<MaterialButton>(R.id.loading_checar_button).setOnClickListener {
            // Hiding both buttons before running again keeps them from being pressed while a check
            // is in progress.
            requireView().findViewById<MaterialButton>(R.id.loading_checar_button).visibility = View.GONE
            requireView().findViewById<Button>(R.id.loading_sair_button).visibility = View.GONE
            verificar()
        }
        requireView().findViewById<Button>(R.id.loading_sair_button).setOnClickListener { this.dismiss() }
    }

    /**
     * Every resume starts a new check, including a return from the background while the dialog is
     * still open.
     */
    override fun onResume() {
        super.onResume()
        verificar()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onFragmentAnaliseEstruturalClosed()
    }

    private fun verificar(){
        launch {
            // Pending uploads are only looked at once the ping round trip has proved that writes,
            // reads and deletes work.
            if (checarEstrutura()) {
                checarPendentes()
                changeMessage("Tudo certo...")
                // Dismissing after the state is saved would throw IllegalStateException, so in
                // that case the dialog stays open showing "Tudo certo...".
                if (!isStateSaved) {
                    this@AnaliseEstruturalFragment.dismiss()
                }
            } else {
                changeMessage("Algo deu errado...")
                requireView().findViewById<MaterialButton>(R.id.loading_checar_button).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.loading_sair_button).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Decides per queued upload: saved on the server and without image means delete the local row;
     * absent and invalid means log it as incomplete and delete; absent and valid but owned by
     * another account means log it as invalid and delete. If it is absent, valid, from this
     * account and has dataHora, the Marcacao is recreated and logged as recovered or failed, and
     * the local row is kept. If the user is not found or dataHora is null, nothing happens.
     */
    suspend fun checarPendentes() {
        withContext(Dispatchers.IO) {
            val dao = UploadFotoRoomDao(requireContext())
            val local = UsuarioContext.getInstance()
            val service = LogMarcacaoService(requireActivity())
            val marcacoesCollection = FirebaseCollection.marcacoes()
            val lista = dao.getAllView()
            Log.e(TAG, "Quantidade pendentes: ${lista.size}")
            lista.forEachIndexed { index, upload ->
                Log.e(TAG, "Analisando: ${index + 1}")
                changeMessage("Chegando upload: ${index + 1}")
                // Connectivity is tested per item with a 2000 timeout; an offline item is skipped
                // but kept, and the loop goes on to the next one.
                if (!FirestoreUtils.isOnline(2000)) {
                    Log.e(TAG, "Analisando estrutural não pode ocorrer offline: ${index + 1}")
                    changeMessage("Offiline: Pulando analise: ${index + 1}")
                } else {
                    val ref = marcacoesCollection.document(upload.id)
                    val snapshot = ref.get().await()
                    val existe = snapshot?.exists() ?: false
                    // Requires existe first, so a missing document is never treated as saved.
                    val salvo = existe && (snapshot?.isSavedInServer() ?: false)
                    // REMOVER SOMENTE SE ESTIVER SALVO JÁ E NÃO POSSUIR IMAGEM
                    if (salvo && !upload.possuiImagem) {
                        Log.e(TAG, "Removendo marcação já sincronizada e sem foto.")
                        dao.delete(upload.id)
                        // Acts as a continue: the row is gone, so the branches below must not run
                        // for it.
                        return@forEachIndexed
                    }
                    // STATUS: NÃO EXISTE NO SERVIDOR
                    if (!existe) {
                        // STATUS: DADOS VÁLIDOS ? CRIAR NOVA MARCAÇÃO : REMOVER LOCAL
                        if (upload.isValid()) {
                            Log.e(TAG, "Revalidando: ${index + 1} - Data: $upload")
                            changeMessage("Revalidando: ${index + 1}")
                            delay(1000)
                            // The upload's owner is fetched so that its contaId can be compared
                            // with the signed-in context's account.
                            val usuario = UsuarioService().getById(upload.usuarioId)
                            if (usuario != null) {
                                if (usuario.contaId != local.contaId) {
                                    Log.e(TAG, "Removendo upload de outra conta...")
                                    service.invalido(upload.usuarioId, upload.id)
                                    dao.delete(upload.id)
                                } else {
                                    val dataHora = upload.dataHora
                                    if (dataHora != null) {
                                        val marcacao = Marcacao(upload.id, dataHora, "", null, Localizacao.defaulEmpty(), usuario, false)
                                        val result = MarcacaoService().save(marcacao, this@AnaliseEstruturalFragment, requireActivity())
                                        // The boolean from save only picks which log entry is
                                        // written; the local row is not deleted in either case.
                                        if (result) service.recuperado(marcacao) else service.falhaRecuperacao(marcacao)
                                        Log.e(TAG, "Marcação recriada...")
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "Removendo upload inválido...")
                            service.incompleto(upload.usuarioId, upload.id)
                            dao.delete(upload.id)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only if the ping document is seen after the write and not seen after the
     * delete. The set and delete calls are not awaited, so the reads that follow are what decide
     * the result. The 5000 ms delay runs before anything is written.
     */
    suspend fun checarEstrutura(): Boolean =
        withContext(Dispatchers.IO) {
            // document() with no id makes a new auto-id document on every run.
            val reference = FirebaseFirestore.getInstance().collection(COLLECTION_PING).document()
            return@withContext try {
                changeMessage("Iniciando...")
                delay(5000)
                changeMessage("Chegando escrita...")
                reference.set(mapOf(FIELD_DATA to FieldValue.serverTimestamp()))

                changeMessage("Chegando leitura...")
                val snapshot = reference.get().awaitSafe()
                // A null snapshot fails the check the same way as a missing document.
                if (snapshot?.exists() != true) {
                    return@withContext false
                }
                reference.delete()
                changeMessage("Chegando exclusão...")
                // An exception on the post-delete read counts as the document not existing, so the
                // check still passes.
                val existsAfter = try {
                    reference.get().awaitSafe()?.exists() == true
                } catch (e: Exception) {
                    Log.e(TAG, "Internal error", e)
                    false
                }
                Log.e(TAG, "After delete exists: $existsAfter")
                !existsAfter
            } catch (ex: Exception) {
                Log.e(TAG, "Internal error", ex)
                changeMessage("Inconsistência na leitura ou escrita")
                false
            }
        }

    /**
     * Callers run on Dispatchers.IO, so the view update is posted to Main.
     */
    private fun changeMessage(message: String) {
        launch(Dispatchers.Main) {
            requireView().findViewById<TextView>(R.id.loading_message_text).text = message
        }
    }
    //endregion

    //region Attach/Detach
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listeners)
            listener = context
        else
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference means a later onDismiss does not call back into the detached
        // activity.
        listener = null
    }
    //endregion

}
