/*
 * Wraps ApiService one to one. Each suspend method passes its arguments through unchanged and
 * returns the Retrofit Response as it is. Callers must run inside a coroutine and read the status
 * and body themselves.
 */
package com.belvovio.fourgate.data.network.api

import com.belvovio.fourgate.data.network.requests.AddHostBodyRequest
import com.belvovio.fourgate.data.network.requests.CreateSessionBodyRequest
import com.belvovio.fourgate.data.network.requests.DeleteHostBodyRequest
import com.belvovio.fourgate.data.network.requests.EditHostBodyRequest
import com.belvovio.fourgate.data.network.requests.FirstAccessBodyRequest
import com.belvovio.fourgate.data.network.requests.ListHostnamesBodyRequest
import com.belvovio.fourgate.data.network.requests.ToggleActivationReuBodyRequest

class ApiHelper(private val apiService: ApiService) {
    /**
     * The key becomes a path segment of the request URL. An unsuccessful HTTP status does not
     * throw; it comes back inside the Response.
     */
    suspend fun getFirstAccessData(key: String, firstAccessBodyRequest: FirstAccessBodyRequest) = apiService.getFirstAccessData(key, firstAccessBodyRequest)

    suspend fun createSession(createSessionBodyRequest: CreateSessionBodyRequest) = apiService.createSession(createSessionBodyRequest)

    /**
     * The reu number selects the record in the URL path, and the body carries the activation
     * request.
     */
    suspend fun toggleActivationReu(reu: Int, toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest) = apiService.toggleActivationReu(reu, toggleActivationReuBodyRequest)

    /**
     * The returned list holds DeviceModel items, which compare by id and hostname only.
     */
    suspend fun listHostnames(listHostnamesBodyRequest: ListHostnamesBodyRequest) = apiService.listHostnames(listHostnamesBodyRequest)

    suspend fun addHost(addHostBodyRequest: AddHostBodyRequest) = apiService.addHost(addHostBodyRequest)

    suspend fun deleteHost(deleteHostBodyRequest: DeleteHostBodyRequest) = apiService.deleteHost(deleteHostBodyRequest)

    suspend fun editHost(editHostBodyRequest: EditHostBodyRequest) = apiService.editHost(editHostBodyRequest)
}
