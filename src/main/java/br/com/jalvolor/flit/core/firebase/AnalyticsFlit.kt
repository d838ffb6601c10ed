/*
 * Groups string constants into two nested holders: Event holds one set of values and Param
 * another, all in lowercase snake_case. Every value is a const val inside a companion object, so
 * callers read it as AnalyticsFlit.Event.NAME without any instance. The compiler inlines each
 * string into every place that uses it. The outer abstract class declares no members of its own,
 * so it acts only as a namespace.
 */
package br.com.jalvolor.flit.core.firebase

abstract class AnalyticsFlit {
    /**
     * A nested class, not an inner one, so it needs no enclosing AnalyticsFlit instance. Every
     * value in it is distinct, so no two constants produce the same string.
     */
    class Event {
        companion object {
            /**
             * The Kotlin name and the string value are independent. Renaming a constant leaves the
             * emitted string unchanged, while editing the value changes what every user passes on.
             * Callers compiled separately keep the old inlined value until they are recompiled.
             */
            const val GOOGLE_PLAY_SEVICE_DESATUALIZADO =
                "google_play_service_desatualizado"

            const val LOGIN_LOGAR_CLICK = "login_logar_click"
            const val LOGIN_RECUPERAR_SENHA_CLICK = "login_recuperar_senha_click"
            const val LOGIN_FAIL = "login_fail"

            const val RECUPERAR_SENHA_CLICK = "recuperar_senha_click"

            const val MAIN_CHAT_CLICK = "main_chat_click"

            const val MENU_SOBRE_CLICK = "menu_sobre_click"
            const val MENU_LOGOUT = "menu_logout"
            const val MENU_ANOTACOES_CLICK = "menu_anotacoes_click"
            const val MENU_CHAT_CLICK = "menu_chat_click"
            const val MENU_LEMBRETE_MARCACAO_CLICK = "menu_lembrete_marcacao_click"

            const val GPS_INATIVO = "gps_inativo"
            const val GPS_PROVIDERS_CHANGED = "gps_providers_changed"
            const val GPS_SEM_PERMISSAO = "gps_sem_permissao"

            const val PONTO_MARCAR_CLICK = "ponto_marcar_click"
            const val PONTO_COMPROVANTE_DOWNLOAD_CLICK = "ponto_comprovante_download_click"
            const val PONTO_COMPROVANTE_COMPARTILHAR_CLICK =
                "ponto_comprovante_compartilhar_click"
            const val DETALHE_MARCACAO_PONTO_CLICK = "detalhe_marcacao_ponto_click"
            const val PONTO_HISTORICO_FILTRAR_CLICK = "ponto_historico_filtrar_click"
            const val PONTO_HISTORICO_REVERTER_FILTRAR_CLICK =
                "ponto_historico_reverter_filtrar_click"

            const val LOCALIZACAO_NAO_ENCONTRADA_BACKGROUND =
                "localizacao_nao_encontrada_background"
            const val LOCALIZACAO_SEM_PERMISSAO_BACKGROUND =
                "localizacao_sem_precisao_background"
            const val LOCALIZACAO_DEFINIDA_BACKGROUND = "localizacao_definida_background"
            const val LOCALIZACAO_DEFINIDA = "localizacao_definida"
            const val LOCALIZACAO_INICIADA_BACKGROUND = "localizacao_iniciada_background"

            const val CHAT_ENVIAR_MENSAGEM_AUDIO_CLICK = "chat_enviar_mensagem_audio_click"
            const val CHAT_ENVIAR_MENSAGEM_TEXTO_CLICK = "chat_enviar_mensagem_texto_click"
            const val CHAT_ENVIAR_MENSAGEM_CLICK = "chat_enviar_mensagem_click"
            const val CHAT_NOVA_CONVERSA_CLICK = "chat_nova_conversa_click"
            const val CHAT_USUARIO_SELECIONADO_CLICK = "chat_usuario_selecionado_click"
            const val PONTO_LEMBRETE_MARCACAO_REMOVER_CLICK =
                "ponto_lembrete_marcacao_remover_click"
            const val PONTO_LEMBRETE_MARCACAO_NOVO_CLICK =
                "ponto_lembrete_marcacao_novo_click"

            const val ANOTACAO_INCLUSAO = "anotacao_inclusao"
            const val ANOTACAO_EXCLUIR_CLICK = "anotacao_excluir_click"
            const val ANOTACAO_ALTERACAO = "anotacao_alteracao"
            const val ANOTACAO_ABERTA = "anotacao_aberta"
        }

    }

    /**
     * Laid out like Event. Here the values act as keys that go alongside those strings, and
     * CHAT_TEXTO_TAMANHO's value differs in wording from its own name.
     */
    class Param {
        companion object {
            const val LATITUDE = "latitude"
            const val LONGITUDE = "longitude"
            const val GPS_ENABLED = "gps_enabled"
            const val NETWORK_ENABLED = "network_enabled"
            const val ACCURACY = "accuracy"
            const val ENDERECO = "endereco"
            const val CIDADE = "cidade"
            const val ESTADO = "estado"
            const val PONTO_COMPROVANTE = "ponto_comprovante"
            const val EMAIL = "email"
            const val IMAGEM = "imagem"

            const val CHAT_AUDIO_TEMPO = "chat_audio_tempo"
            const val CHAT_AUDIO_TAMANHO = "chat_audio_tamanho"
            const val CHAT_TEXTO_TAMANHO = "chat_mensagem_texto_tamanho"
        }
    }
}
