/*
 * Builds Firestore references for a tree rooted at contas/{contaId}, plus the top-level usuarios
 * and dispositivos collections. Account-scoped collections (empresas, marcacoes, chat, jornadas)
 * hang off conta(), while per-user ones (localizacoes, lembretes_marcacao, anotacoes and the
 * user's dispositivos) hang off UsuarioContext.reference(). IDs are read from UsuarioContext on
 * every call and are never kept here, so each reference follows whatever account, company or user
 * is current at that moment.
 */
package br.com.jalvolor.flit.core.firebase

import br.com.jalvolor.flit.core.context.UsuarioContext
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

object FirebaseCollection {

    const val COLLECTION_CONTAS = "contas"
    const val COLLECTION_EMPRESAS = "empresas"
    const val COLLECTION_USUARIOS = "usuarios"
    const val COLLECTION_MARCACOES = "marcacoes"
    const val COLLECTION_LOCALIZACOES = "localizacoes"
    const val COLLECTION_LEMBRETES_MARCACAO = "lembretes_marcacao"
    const val COLLECTION_PERIMETROS = "perimetros"
    const val COLLECTION_CHAT = "chat"
    const val COLLECTION_MENSAGENS = "mensagens"
    const val COLLECTION_DISPOSITIVOS = "dispositivos"
    const val COLLECTION_ANOTACOES = "anotacoes"
    const val COLLECTION_JORNADAS = "jornadas"

    fun contas(): CollectionReference {
        return FirebaseFirestore.getInstance().collection(COLLECTION_CONTAS)
    }

    /**
     * Resolves contas/{contaId}; every account-scoped helper below builds on this one.
     */
    suspend fun conta(): DocumentReference {
        return contas().document(UsuarioContext.getInstance().contaId)
    }

    suspend fun empresas(): CollectionReference {
        return conta().collection(COLLECTION_EMPRESAS)
    }

    /**
     * Yields contas/{contaId}/empresas/{empresaId}, taking both IDs from the same context
     * instance.
     */
    suspend fun empresa(): DocumentReference {
        return empresas().document(UsuarioContext.getInstance().empresaId)
    }

    fun usuarios(): CollectionReference {
        return FirebaseFirestore.getInstance().collection(COLLECTION_USUARIOS)
    }

    suspend fun marcacoes(): CollectionReference {
        return conta().collection(COLLECTION_MARCACOES)
    }

    suspend fun localizacoes(): CollectionReference {
        return UsuarioContext.reference().collection(COLLECTION_LOCALIZACOES)
    }

    suspend fun lembretesMarcacao(): CollectionReference {
        return UsuarioContext.reference().collection(COLLECTION_LEMBRETES_MARCACAO)
    }

    suspend fun anotacoes(): CollectionReference {
        return UsuarioContext.reference().collection(COLLECTION_ANOTACOES)
    }

    suspend fun chat(): CollectionReference {
        return conta().collection(COLLECTION_CHAT)
    }

    /**
     * For idChat "abc" this gives contas/{contaId}/chat/abc/mensagens.
     */
    suspend fun mensagens(idChat: String): CollectionReference {
        return chat().document(idChat).collection(COLLECTION_MENSAGENS)
    }

    /**
     * Uses the same collection name as dispositivos(), but nested under the current user's
     * document instead of at the root.
     */
    suspend fun dispositivosUsuario(): CollectionReference{
        return UsuarioContext.reference().collection(COLLECTION_DISPOSITIVOS)
    }

    /**
     * Root-level dispositivos collection, which needs no context and so is not suspend.
     */
    fun dispositivos(): CollectionReference{
        return FirebaseFirestore.getInstance().collection(COLLECTION_DISPOSITIVOS)
    }

    suspend fun jornadas(): CollectionReference {
        return conta().collection(COLLECTION_JORNADAS)
    }
}
