/*
 * Shows UploadFotoView records in a RecyclerView, one row each, with a counter, a formatted date
 * and an email. onCreateViewHolder inflates the row layout and gives each holder the click
 * callback. onBindViewHolder passes the item at the position and the position plus one to bind.
 * bind fills the labels and sends clicks on the row's root layout back to the callback.
 */
package br.com.jalvolor.flitbox.ui.adpter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.jalvolor.flit.core.dao.UploadFotoView
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flitbox.R
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class PendenteSincronizacaoAdpter(
    private val context: Context,
    private val itens: List<UploadFotoView>,
    private val onItemClicked: (item: UploadFotoView) -> Unit
) : RecyclerView.Adapter<PendenteSincronizacaoAdpter.ItemPendenteSincronizacaoViewHolder>() {

    /**
     * One formatter, with pattern dd/MM/yyyy HH:mm, is shared by every row and is not rebuilt on
     * each bind.
     */
    companion object {
        @JvmField
        val dateTimeFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
    }

    class ItemPendenteSincronizacaoViewHolder(itemView: View, val onItemClicked: (item: UploadFotoView) -> Unit) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(item: UploadFotoView, contador: Int) {

            itemView.findViewById<TextView>(R.id.item_pendente_sincronizacao_contador_label).apply {
                text = "$contador"
            }

            itemView.findViewById<TextView>(R.id.item_pendente_sincronizacao_data_label).apply {
                // Shows the fallback text when dataHora is null or when parseSafe returns null.
                text = item.dataHora?.parseSafe(dateTimeFormat) ?: "Indisponível"
            }

            itemView.findViewById<TextView>(R.id.item_pendente_sincronizacao_email_label).apply {
                text = item.email ?: "Indisponível"
            }

            // The listener is set again on each bind, so a recycled row reports the item it
            // currently shows.
            itemView.findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener {
                onItemClicked.invoke(item)
            }
        }
    }

    override fun getItemCount(): Int = itens.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPendenteSincronizacaoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pendente_sincronizacao, parent, false)
        return ItemPendenteSincronizacaoViewHolder(view, onItemClicked)
    }

    override fun onBindViewHolder(holder: ItemPendenteSincronizacaoViewHolder, position: Int) {
        // NO_POSITION is skipped. Otherwise the counter is 1-based: position 0 shows 1 and
        // position 4 shows 5.
        if (position == RecyclerView.NO_POSITION) return
        holder.bind(itens[position], position + 1)
    }
}
