/*
 * Declares the Retrofit endpoints as suspend POST calls, each sending one request object as its
 * body. The paths are relative to the base URL set on the Retrofit instance. Only first access,
 * activation toggling and hostname listing declare a typed body. The other calls return
 * Response<*>, so callers can rely only on the status.
 */
package com.belvovio.fourgate.data.network.api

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
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    /**
     * Retrofit replaces {key} with the key argument, URL-encoding it.
     */
    @POST("api/mobileqrcode/{key}/use/")
    suspend fun getFirstAccessData(
        @Path("key") key: String,
        @Body firstAccessBodyRequest: FirstAccessBodyRequest
    ): Response<FirstAccessResponse>

    @POST("api/create/mobile_session_app/")
    suspend fun createSession(@Body createSessionBodyRequest: CreateSessionBodyRequest): Response<*>

    /**
     * {reu} is filled from the Int argument's string form. For example, 42 gives
     * api/register_mobile/42/active/.
     */
    @POST("api/register_mobile/{reu}/active/")
    suspend fun toggleActivationReu(
        @Path("reu") reu: Int,
        @Body toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest
    ): Response<ToggleActivationReuResponse>

    /**
     * The JSON array in the reply is converted to DeviceModel items.
     */
    @POST("api/list/mobile_hostname_app/")
    suspend fun listHostnames(@Body listHostnamesBodyRequest: ListHostnamesBodyRequest): Response<List<DeviceModel>>

    /**
     * Add, delete and edit return Response<*>, so only isSuccessful and the code carry meaning for
     * callers.
     */
    @POST("api/add/mobile_hostname_app/")
    suspend fun addHost(@Body addHostBodyRequest: AddHostBodyRequest): Response<*>

    @POST("api/del/mobile_hostname_app/")
    suspend fun deleteHost(@Body deleteHostBodyRequest: DeleteHostBodyRequest): Response<*>

    @POST("api/edit/mobile_hostname_app/")
    suspend fun editHost(@Body editHostBodyRequest: EditHostBodyRequest): Response<*>
}
