/*
 * Implements the hostname repository by forwarding each call straight to ApiHelper and returning
 * its Retrofit response unchanged. Every nullable request argument is asserted non-null with !!,
 * so passing null throws a NullPointerException before any network call is made.
 */
package com.belvovio.fourgate.data.network.repositories

import com.belvovio.fourgate.data.models.DeviceModel
import com.belvovio.fourgate.data.network.api.ApiHelper
import com.belvovio.fourgate.data.network.repositories.interfaces.HostnamesRepository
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

class HostnamesRepositoryImpl(private val apiHelper: ApiHelper): HostnamesRepository {

    override suspend fun getFirstAccessData(
        key: String?,
        firstAccessBodyRequest: FirstAccessBodyRequest?
    ): Response<FirstAccessResponse> {
        // Both key and the body must be non-null, and either one being null throws here.
        return apiHelper.getFirstAccessData(key!!, firstAccessBodyRequest!!)
    }

    override suspend fun createSession(createSessionBodyRequest: CreateSessionBodyRequest?): Response<*> {
        // A null session request throws before the call is made.
        return apiHelper.createSession(createSessionBodyRequest!!)
    }

    override suspend fun toggleActivationReu(
        reu: Int,
        toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest?
    ): Response<ToggleActivationReuResponse> {
        // reu is passed through as given, and only the body is null-checked.
        return apiHelper.toggleActivationReu(reu, toggleActivationReuBodyRequest!!)
    }

    override suspend fun listHostnames(listHostnamesBodyRequest: ListHostnamesBodyRequest?): Response<List<DeviceModel>> {
        // The list comes inside the Response, so callers must check for success and a possibly
        // null body.
        return apiHelper.listHostnames(listHostnamesBodyRequest!!)
    }

    override suspend fun addHost(addHostBodyRequest: AddHostBodyRequest?): Response<*> {
        // The body type is left open here, so callers can rely only on the status and headers of
        // this Response.
        return apiHelper.addHost(addHostBodyRequest!!)
    }

    override suspend fun deleteHost(deleteHostBodyRequest: DeleteHostBodyRequest?): Response<*> {
        return apiHelper.deleteHost(deleteHostBodyRequest!!)
    }

    override suspend fun editHost(editHostBodyRequest: EditHostBodyRequest?): Response<*> {
        return apiHelper.editHost(editHostBodyRequest!!)
    }


}
