/*
 * Exposes session creation to the UI as LiveData, running the repository call on the IO dispatcher
 * inside a liveData builder. The builder runs its block once the LiveData has an active observer.
 * It emits a loading state first, then either the response as success or the exception message as
 * error. Each createSession call returns a new LiveData.
 */
package com.belvovio.fourgate.ui.auth.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import com.belvovio.fourgate.data.network.repositories.interfaces.HostnamesRepository
import com.belvovio.fourgate.data.network.requests.CreateSessionBodyRequest
import com.belvovio.fourgate.utilities.CoroutineResource
import com.belvovio.fourgate.utilities.Logger

import kotlinx.coroutines.Dispatchers

import retrofit2.Response

class AuthViewModel(private val hostnameRepository: HostnamesRepository): ViewModel() {

    fun createSession(createSessionBodyRequest: CreateSessionBodyRequest): LiveData<CoroutineResource<Response<*>>> = liveData(
        Dispatchers.IO
    ) {
        emit(CoroutineResource.loading(null))
        try {
            val response = hostnameRepository.createSession(createSessionBodyRequest)
            // Whatever the repository returns is emitted as success, including a Response with an
            // error status, so observers must check the response itself.
            emit(CoroutineResource.success(data = response))
        } catch (e: Exception) {
            Logger.error(e)
            emit(CoroutineResource.error(data = null, message = e.message ?: "Error Occurred!"))
        }
    }
}
