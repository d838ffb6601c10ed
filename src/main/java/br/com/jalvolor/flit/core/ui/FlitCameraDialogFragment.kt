package br.com.jalvolor.flit.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.context.ScopedAppDialogFragment
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.disablekeepActiveScreen
import br.com.jalvolor.flit.core.extension.keepActiveScreen
import br.com.jalvolor.flit.core.extension.resize
import br.com.jalvolor.flit.core.reconhecimento_facial.Face
import br.com.jalvolor.flit.core.reconhecimento_facial.ReconhecimentoFacial
import br.com.jalvolor.flit.core.utils.dialogInformation
import br.com.jalvolor.flit.core.utils.DispositivoUtils

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Fragment para exibição de câmera para reconhecimento de pessoas.
 * <p>Este Fragment implementa o método onTaked, este método permite
 * processar a imagem tirada. Pode ser o uma atualização de cadastro,
 * conseguir informações de história do hóspede, ou outras informações
 * a critério da implementação.
 * </p>
 * <p>Quando tratarrmos com reconhecimento facial, você deve fazer o tratamento
 * for conveniente se é um resultado com reconhecimento facial ou não e
 * informar ao método onTaked.
 * </p>
 * <p>Você não precisa fechar o fragment.
 * </p>
 * <p>Quando o usuário não tiver permissão de utilizar o reconhecimento facial
 * o atributo picture vai receber a imagem normal, e o face valor invalido.
 * Se o usuário tiver permissão, e a face não for reconhecido, você deve a critério
 * do desenvolvimento, decidir se processa a imagem normal ou face.
 * </p>
 */
class FlitCameraDialogFragment(val onTaked: suspend (Pair<ByteArray, Face>) -> Unit,
                               val onCancel: () -> Unit) : ScopedAppDialogFragment() {
    /**
     * Set to true once a picture is accepted or the close button has reported the cancel, so that
     * the onPause triggered by the following dismiss() does not also report a cancel. It is reset
     * when the view is recreated.
     */
    internal var takingPicture: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FlitAppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_flit_camera, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Back and outside touches cannot close the dialog. It closes only through the buttons or
        // onPause.
        isCancelable = false
        takingPicture = false

        val progressBar = view!!.findViewById<ProgressBar>(R.id.progress_view)
        progressBar.visibility = View.GONE

        launch(Dispatchers.Main) {

            val usuarioContext = UsuarioContext.getInstance()

            val iconId = if (usuarioContext.reconhecimentoFacial) R.drawable.ic_face_recognition else android.R.drawable.ic_menu_camera
            val textId = if (usuarioContext.reconhecimentoFacial) R.string.hora_do_reconhecimento else R.string.hora_da_foto

            view!!.findViewById<FloatingActionButton>(R.id.foto_button).setImageResource(iconId)
            view!!.findViewById<TextView>(R.id.titulo_label).setText(textId)
        }

        //Manter a tela ativa enquanto a câmera estiver aberta.
        activity.keepActiveScreen()

        val fotoButton = view!!.findViewById<FloatingActionButton>(R.id.foto_button)
        // Binds the camera to the view lifecycle so it opens and closes along with the dialog's
        // view.
        view!!.findViewById<CameraView>(R.id.camera).setLifecycleOwner(viewLifecycleOwner)
        fotoButton.setOnClickListener {

            launch {
                val fotoButton = view!!.findViewById<FloatingActionButton>(R.id.foto_button)
                // Disabled while a picture is processed so repeated taps cannot start overlapping
                // snapshots.
                fotoButton.isEnabled = false

                val progressBar = view!!.findViewById<ProgressBar>(R.id.progress_view)
                progressBar.visibility = View.VISIBLE

                //Tirar foto
                val picture = this@FlitCameraDialogFragment.take()

                //Verificar reconhecimento facial
                val validado = valid(picture)

                // On rejection the progress bar is hidden and the button is re-enabled below, so
                // the user can take another picture.
                if(validado.first){
                    takingPicture = true

                    //Chamar o ouvinte para processar conforme a regra de negocio do aplicativo.
                    onTaked(Pair(picture, validado.second))
                    //Fechar
                    dismiss()
                }

                progressBar.visibility = View.INVISIBLE

                fotoButton.isEnabled = true
            }
        }
        val fecharButton = view!!.findViewById<FloatingActionButton>(R.id.fechar_button)
        fecharButton.setOnClickListener{
            val fecharButton = view!!.findViewById<FloatingActionButton>(R.id.fechar_button)
            // Disabled at once so a second tap cannot dismiss again.
            fecharButton.isEnabled = false
            takingPicture = true
            dismiss()
            onCancel()
        }
    }

    /**
     * Undoes keepActiveScreen so the screen timeout follows the system setting again.
     */
    override fun onStop() {
        //Desativar para voltar anterior conforme o SO.
        activity.disablekeepActiveScreen()
        super.onStop()
    }

    /**
     * Leaving the screen always closes the dialog. It counts as a cancel unless a picture was
     * already accepted and handed to onTaked, or the close button already reported the cancel.
     */
    override fun onPause() {
        super.onPause()
        this.dismiss()
        if (!takingPicture) {
            onCancel()
        }
    }

    //Tira a foto fora da thread principal.
    internal suspend fun take(): ByteArray {

        return withContext(Dispatchers.Default) {

            val camera = this@FlitCameraDialogFragment.view!!.findViewById<CameraView>(R.id.camera)
            camera.takeAwait()
        }
    }

    //Aguarda um retorno não sincrono.
    internal suspend fun CameraView.takeAwait() = suspendCancellableCoroutine<ByteArray> { corrotina ->
        this@takeAwait.clearCameraListeners()
        this@takeAwait.addCameraListener(object : com.otaliastudios.cameraview.CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // A cancelled or already resumed continuation must not be resumed again, so late
                // callbacks are dropped here.
                if (!corrotina.isActive) {
                    return
                }

                val picture = result.data.resize()
                corrotina.resume(picture)
            }
        })

        this@takeAwait.takePictureSnapshot()
    }

    /**
     * Returns whether to accept the picture, plus the face found. Without facial recognition
     * permission, or when offline and recognition is optional, the picture is accepted with an
     * invalid face.
     */
    internal suspend fun valid(image: ByteArray): Pair<Boolean, Face> {

        val usuarioContext = UsuarioContext.getInstance()

        if (!usuarioContext.reconhecimentoFacial)
            return Pair(true, Face.invalido())

        val conectivityInfo = DispositivoUtils.getConectivityInfo(requireContext())
        if (!conectivityInfo.connected) {

            // When recognition is mandatory, being offline rejects the picture and keeps the
            // dialog open for another try.
            if (usuarioContext.reconhecimentoFacialObrigatorio) {
                dialogInformation(this.context, R.string.sem_internet_reconhecimento_facial)
                return Pair(false, Face.invalido())
            } else {
                return Pair(true, Face.invalido())
            }
        }

        val face = ReconhecimentoFacial.pesquisar(bitmap = image)
        // A face that does not match the current user is rejected, but it is still returned for
        // the caller to inspect.
        if (!ReconhecimentoFacial.isValidForCurrentUser(face)) {
            dialogInformation(this.context
                    , getString(R.string.falha_identificao_facial
                    , usuarioContext.nome.capitalize()))
            return Pair(false, face)
        }

        return Pair(true, face)

    }

    companion object {

        @JvmStatic
        fun newInstance( onTaked: suspend (Pair<ByteArray, Face>) -> Unit
                         ,  onCancel: () -> Unit) = FlitCameraDialogFragment( onTaked, onCancel)


        const val TAG = "FlitCameraDialogFragment"
    }

}
