/*
 * Shows a cancelable dialog listing pending photo uploads, and on a row tap checks the matching
 * document in the Firestore marcacoes collection to report that upload's sync state. newInstance
 * packs the list into the arguments Bundle and shows the dialog at once. onCreate reads the list
 * back, and onActivityCreated fills the total label and binds the RecyclerView. Lookups run on the
 * IO dispatcher and post their result dialogs back to Main. The host context must implement
 * Listeners, which is told when the dialog is dismissed.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.jalvolor.flit.core.context.ScopedAppDialogFragment
import br.com.jalvolor.flit.core.dao.UploadFotoView
import br.com.jalvolor.flit.core.extension.awaitSafe
import br.com.jalvolor.flit.core.extension.isSavedInServer
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.dialogInformation
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.extension.simOuNao
import br.com.jalvolor.flitbox.ui.adpter.PendenteSincronizacaoAdpter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Key under which newInstance stores the upload list and onCreate reads it back.
 */
private const val ARG_PARAM_UPLOADS_PENDENTES = "arg_uploads_pendentes"

/**
 * Diálogo que lista os uploads pendentes de sincronização.
 *
 * @see [br.com.jalvolor.flit.core.context.ScopedAppDialogFragment]
 * @see [br.com.jalvolor.flitbox.ui.adpter.PendenteSincronizacaoAdpter]
 *
 */

class PendenteSincronizacaoFragment : ScopedAppDialogFragment() {

    companion object {

        @Suppress("SpellCheckingInspection")
        @JvmField
        val TAG = PendenteSincronizacaoAdpter::class.java.simpleName

        /**
         * Returns a fragment already shown on fragmentManager, so callers must not call show
         * again; the list is copied into an ArrayList because putParcelableArrayList needs one.
         */
        @JvmStatic
        fun newInstance(
            fragmentManager: FragmentManager,
            pendentes: List<UploadFotoView>
        ): PendenteSincronizacaoFragment {
            val fragment = PendenteSincronizacaoFragment()
            fragment.arguments = Bundle().apply {
                putParcelableArrayList(ARG_PARAM_UPLOADS_PENDENTES, ArrayList(pendentes))
            }
            fragment.showsDialog = true
            fragment.isCancelable = true
            fragment.show(fragmentManager, TAG)
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so dismissal callbacks reach the host only while
     * attached.
     */
    private var listener: Listeners? = null

    var adpter: PendenteSincronizacaoAdpter? = null

    /**
     * Stays null when no arguments were set; otherwise holds the list restored from arguments,
     * which the framework keeps across recreation.
     */
    var uploadPendentes: List<UploadFotoView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            uploadPendentes =
                    it.getParcelableArrayList(ARG_PARAM_UPLOADS_PENDENTES)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pendente_sincronizacao, container, false)
        // Hides the window title so only the inflated layout fills the dialog.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label shows the list size, for example "3" for three pending uploads.
        view!!.findViewById<TextView>(R.id.fragment_pendente_sincronizacao_total_label).text =
            uploadPendentes?.size.toString()
        // The adapter and layout manager are set only when a list exists; tapping a row hands that
        // upload to showDialog.
        launch {
            uploadPendentes?.let { uploadsPendentes ->
                adpter = PendenteSincronizacaoAdpter(requireContext(), uploadsPendentes) { upload ->
                    showDialog(upload)
                }
                view!!.findViewById<RecyclerView>(R.id.fragment_pendente_sincronizacao_recycler).layoutManager =
                        LinearLayoutManager(requireContext())
                view!!.findViewById<RecyclerView>(R.id.fragment_pendente_sincronizacao_recycler).adapter =
                        adpter
            }
        }
    }

    /**
     * Consulta a marcação do upload no Firestore e exibe o estado da sincronização.
     */
    fun showDialog(fotoView: UploadFotoView) {
        // Fallback text used when the upload has no email or its date is missing or cannot be
        // parsed.
        val indisponivel = "Indisponível"
        launch(Dispatchers.IO) {
            try {
                // Runs on Dispatchers.IO because it waits for the Firestore read; the snapshot may
                // be null, which the checks below handle.
                val documentSnapshot =
                        FirebaseCollection.marcacoes().document(fotoView.id).get().awaitSafe()
                // Switches back to Main because the dialog touches the UI.
                this@PendenteSincronizacaoFragment.launch(Dispatchers.Main) {
                    // The third value reports whether the document exists; the fourth is true only
                    // when the document exists and isSavedInServer also holds.
                    dialogInformation(
                        context,
                        getString(
                            R.string.status_sincronizacao_upload,
                            fotoView.email ?: indisponivel,
                            fotoView.dataHora?.parseSafe(DateUtils.dateTimeFormat)
                                    ?: indisponivel,
                            documentSnapshot?.exists().simOuNao(),
                            (documentSnapshot != null && documentSnapshot.exists()
                                    && documentSnapshot.isSavedInServer()).simOuNao()
                        ),
                        R.string.status_sincronizacao_title
                    )
                }
            } catch (e: Exception) {
                // On any failure it shows a fixed message, and closing that message also dismisses
                // this list dialog.
                this@PendenteSincronizacaoFragment.launch(Dispatchers.Main) {
                    dialogInformation(
                        context,
                        "Não consegui realizar verificação."
                    ) {
                        dismiss()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host does not implement Listeners, so this fragment can only be attached
        // to such a context.
        listener = if (context is Listeners) {
            context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Called on every dismissal, including back-press or outside-tap cancels, since the dialog is
     * cancelable.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onFragmentPendenteSincronizacaoDismiss()
    }

    interface Listeners {
        fun onFragmentPendenteSincronizacaoDismiss()
    }
}
