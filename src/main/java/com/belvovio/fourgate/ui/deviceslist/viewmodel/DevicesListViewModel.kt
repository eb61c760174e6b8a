/*
 * Turns three hostname repository calls (edit, delete and list) into LiveData streams for the UI.
 * Each method returns a new `liveData` builder that runs on `Dispatchers.IO` once it has an active
 * observer. The builder first emits a loading state, then either a success holding the
 * repository's Retrofit `Response` or an error carrying the exception message. Every call builds
 * its own LiveData, so each invocation sends a separate request, and nothing is cached in the
 * ViewModel.
 */
package com.belvovio.fourgate.ui.deviceslist.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.belvovio.fourgate.data.models.DeviceModel
import com.belvovio.fourgate.data.network.repositories.interfaces.HostnamesRepository
import com.belvovio.fourgate.data.network.requests.DeleteHostBodyRequest
import com.belvovio.fourgate.data.network.requests.EditHostBodyRequest
import com.belvovio.fourgate.data.network.requests.ListHostnamesBodyRequest
import com.belvovio.fourgate.utilities.CoroutineResource
import com.belvovio.fourgate.utilities.Logger

import kotlinx.coroutines.Dispatchers

import retrofit2.Response

class DevicesListViewModel(private val hostnameRepository: HostnamesRepository): ViewModel() {
    /**
     * Success only means no exception was thrown: the `Response` is passed on unchecked, so
     * observers must inspect its status themselves.
     */
    fun editHost(editHostBodyRequest: EditHostBodyRequest): LiveData<CoroutineResource<Response<*>>> = liveData(Dispatchers.IO) {
        emit(CoroutineResource.loading(data = null))
        try{
            emit(CoroutineResource.success(data = hostnameRepository.editHost(editHostBodyRequest)))
        }catch (exception: Exception){
            Logger.error(exception)
            // If the exception has no message, the fixed text "Error Occurred!" is shown instead,
            // so the error state always has a non-null message.
            emit(CoroutineResource.error( data = null, message = exception.message?:"Error Occurred!"))
        }
    }

    fun deleteHost(deleteHostBodyRequest: DeleteHostBodyRequest): LiveData<CoroutineResource<Response<*>>> = liveData(Dispatchers.IO) {
        emit(CoroutineResource.loading(data = null))
        try{
            emit(CoroutineResource.success(data = hostnameRepository.deleteHost(deleteHostBodyRequest)))
        }catch (exception: Exception){
            Logger.error(exception)
            emit(CoroutineResource.error( data = null, message = exception.message?:"Error Occurred!"))
        }
    }

    /**
     * This follows the same loading, success and error sequence as `editHost`, but the success
     * data is typed as a `Response` wrapping the device list.
     */
    fun listHostnames(listHostnamesBodyRequest: ListHostnamesBodyRequest): LiveData<CoroutineResource<Response<List<DeviceModel>>>> = liveData(Dispatchers.IO) {
        emit(CoroutineResource.loading(data = null))
        try{
            emit(CoroutineResource.success(data = hostnameRepository.listHostnames(listHostnamesBodyRequest)))
        }catch (exception: Exception){
            Logger.error(exception)
            emit(CoroutineResource.error( data = null, message = exception.message?:"Error Occurred!"))
        }
    }
}
