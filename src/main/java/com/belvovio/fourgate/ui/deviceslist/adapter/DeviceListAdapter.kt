/*
 * Displays the user's devices in a RecyclerView, one row per device with a single row type.
 * Assigning `devices` replaces the whole list and rebinds every row. Each row is inflated from
 * `device_item_layout` into a `DevicesViewHolder`, whose `bind` fills in the labels and sends both
 * button clicks to the adapter's one `OnItemClickListener`, together with the device and the
 * clicked view.
 */
package com.belvovio.fourgate.ui.deviceslist.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvovio.fourgate.R
import com.belvovio.fourgate.data.models.DeviceModel
import com.belvovio.fourgate.utilities.PreferenceHelper

class DeviceListAdapter(
    private val clickListener: OnItemClickListener,
    private val preferenceHelper: PreferenceHelper
) : RecyclerView.Adapter<DeviceListAdapter.AbstractViewHolder>() {

    /**
     * The setter keeps the given list as it is and calls `notifyDataSetChanged`, so every visible
     * row is rebound on each assignment, even when only one item changed.
     */
    var devices: List<DeviceModel> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Both callbacks get the tapped button view rather than the whole row.
     */
    interface OnItemClickListener {
        fun onAuthenticateClicked(device: DeviceModel, itemView: View)
        fun onEditRemoveClicked(device: DeviceModel, itemView: View)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // There is only one row type, so `viewType` is ignored and every row is a
        // `DevicesViewHolder`.
        return DevicesViewHolder(layoutInflater.inflate(R.layout.device_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        holder.bind(devices[position], clickListener)
    }

    override fun getItemCount() = devices.size

    abstract class AbstractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(device: DeviceModel, listener: OnItemClickListener)
    }

    class DevicesViewHolder(itemView: View) : AbstractViewHolder(itemView) {

        override fun bind(device: DeviceModel, listener: OnItemClickListener) {
            itemView.findViewById<TextView>(R.id.deviceNameLabel).text = device.title
            itemView.findViewById<TextView>(R.id.deviceHostnameLabel).text =
                itemView.context.getString(R.string.hostname, device.hostname)

            // Rows are recycled, so both branches set visibility explicitly; otherwise a row
            // hidden for a device without a description would stay hidden when reused for one that
            // has it.
            if (device.description.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.deviceDescriptionLabel).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.deviceDescriptionLabel).text =
                    device.description
                itemView.findViewById<TextView>(R.id.deviceDescriptionLabel).visibility =
                    View.VISIBLE
            }

            // The click listeners are replaced on every bind, so a recycled row always reports the
            // device it is currently showing.
            itemView.findViewById<LinearLayout>(R.id.btnEditRemoveDevice).setOnClickListener {
                listener.onEditRemoveClicked(device, it)
            }

            itemView.findViewById<RelativeLayout>(R.id.btnAuthenticate).setOnClickListener {
                listener.onAuthenticateClicked(device, it)
            }
        }
    }
}
