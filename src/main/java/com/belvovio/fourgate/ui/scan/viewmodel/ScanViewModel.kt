/*
 * Exposes three hostname repository calls to the UI as LiveData, each built with the liveData
 * builder on the IO dispatcher so the request runs once an observer becomes active. Every stream
 * emits loading first, then either success wrapping the Retrofit Response or error after logging a
 * thrown exception. Each call to a method builds a fresh LiveData and therefore a fresh request.
 */
package com.belvovio.fourgate.ui.scan.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.belvovio.fourgate.data.network.repositories.interfaces.HostnamesRepository
import com.belvovio.fourgate.data.network.requests.AddHostBodyRequest
import com.belvovio.fourgate.data.network.requests.FirstAccessBodyRequest
import com.belvovio.fourgate.data.network.requests.ToggleActivationReuBodyRequest
import com.belvovio.fourgate.data.network.responses.FirstAccessResponse
import com.belvovio.fourgate.data.network.responses.ToggleActivationReuResponse
import com.belvovio.fourgate.utilities.CoroutineResource
import com.belvovio.fourgate.utilities.Logger
import kotlinx.coroutines.Dispatchers
import retrofit2.Response

class ScanViewModel(private val hostnamesRepository: HostnamesRepository) : ViewModel() {
    fun getFirstAccessData(key:String, firstAccessBodyRequest: FirstAccessBodyRequest): LiveData<CoroutineResource<Response<FirstAccessResponse>>> = liveData(Dispatchers.IO){
        emit(CoroutineResource.loading(data = null))
        try {
            // Only thrown exceptions reach the catch; whatever Response the repository returns,
            // including one with an error status, is emitted as success, so observers must check
            // it.
            emit(CoroutineResource.success(hostnamesRepository.getFirstAccessData(key,firstAccessBodyRequest)))
        } catch (exception: Exception) {
            Logger.error(exception)
            // An exception with a null message falls back to the fixed text, so the error state
            // always carries a message.
            emit(CoroutineResource.error(data = null, message = exception.message ?: "Error Occurred!"))
        }
    }
    fun toggleActivationReu(reu:Int, toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest): LiveData<CoroutineResource<Response<ToggleActivationReuResponse>>> = liveData(Dispatchers.IO){
        emit(CoroutineResource.loading(data = null))
        try {
            emit(CoroutineResource.success(hostnamesRepository.toggleActivationReu(reu,toggleActivationReuBodyRequest)))
        } catch (exception: Exception) {
            Logger.error(exception)
            emit(CoroutineResource.error(data = null, message = exception.message ?: "Error Occurred!"))
        }
    }
    fun addHost(addHostBodyRequest: AddHostBodyRequest): LiveData<CoroutineResource<Response<*>>> = liveData(Dispatchers.IO){
        emit(CoroutineResource.loading(data = null))
        try {
            emit(CoroutineResource.success(hostnamesRepository.addHost(addHostBodyRequest)))
        } catch (exception: Exception) {
            Logger.error(exception)
            emit(CoroutineResource.error(data = null, message = exception.message ?: "Error Occurred!"))
        }
    }
}
