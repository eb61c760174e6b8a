/*
 * Declares the suspend operations for first access, session creation, reu activation toggling, and
 * listing, adding, deleting and editing hosts. Each one returns a Retrofit Response, so callers
 * inspect the status themselves.
 */
package com.belvovio.fourgate.data.network.repositories.interfaces

import com.belvovio.fourgate.data.models.DeviceModel
import com.belvovio.fourgate.data.network.requests.AddHostBodyRequest
import com.belvovio.fourgate.data.network.requests.CreateSessionBodyRequest
import com.belvovio.fourgate.data.network.requests.DeleteHostBodyRequest
import com.belvovio.fourgate.data.network.requests.EditHostBodyRequest
import com.belvovio.fourgate.data.network.requests.FirstAccessBodyRequest
import com.belvovio.fourgate.data.network.requests.ListHostnamesBodyRequest
import com.belvovio.fourgate.data.network.requests.ToggleActivationReuBodyRequest
import com.belvovio.fourgate.data.network.responses.FirstAccessResponse
import com.belvovio.fourgate.data.network.responses.ToggleActivationReuResponse

import retrofit2.Response

interface HostnamesRepository {

    /**
     * HostnamesRepositoryImpl rejects null for each of these nullable arguments with !!.
     */
    suspend fun getFirstAccessData(key: String?, firstAccessBodyRequest: FirstAccessBodyRequest?): Response<FirstAccessResponse>

    /**
     * Calls typed Response<*> expose no typed body, so only status and headers are meaningful to
     * callers.
     */
    suspend fun createSession(createSessionBodyRequest: CreateSessionBodyRequest?): Response<*>

    suspend fun toggleActivationReu(reu: Int, toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest?): Response<ToggleActivationReuResponse>
    /**
     * Like every member here, this must be called from a coroutine.
     */
    suspend fun listHostnames(listHostnamesBodyRequest: ListHostnamesBodyRequest?): Response<List<DeviceModel>>
    suspend fun addHost(addHostBodyRequest: AddHostBodyRequest?): Response<*>
    suspend fun deleteHost(deleteHostBodyRequest: DeleteHostBodyRequest?): Response<*>
    suspend fun editHost(editHostBodyRequest: EditHostBodyRequest?): Response<*>
}
