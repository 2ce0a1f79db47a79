// Stand-in for Google Play services, which these machines lack (the real clients fail with
// "ApiException: 17: API: ... is not available on this device"): fused location over
// android.location.LocationManager (ShadowLocationManager.simulateLocation feeds it) and an in-memory
// Wear DataClient; only what location/LocationProvider.kt and wear/WearConfigSync.kt call.
package com.gallanor.walkietalkie.stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = locationManagerClient(context)
    }
}

/** FusedLocationProviderClient over LocationManager's GPS provider: requestLocationUpdates,
 *  removeLocationUpdates and lastLocation. */
fun locationManagerClient(context: Context): FusedLocationProviderClient {
    val lm = context.getSystemService(LocationManager::class.java)!!
    val listeners = HashMap<LocationCallback, LocationListener>()
    val type = FusedLocationProviderClient::class.java
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
        val args = a ?: emptyArray()
        when {
            // Returns only the GPS provider's last known fix, whereas the real fused client draws
            // on all its sources.
            m.name == "getLastLocation" && args.isEmpty() ->
                Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            m.name == "requestLocationUpdates" && args.size == 3 && args[1] is LocationCallback -> {
                val callback = args[1] as LocationCallback
                val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                listeners.put(callback, listener)?.let { lm.removeUpdates(it) }
                // Only the request's interval reaches LocationManager, with no minimum distance.
                // Its priority and other settings are ignored, unlike the real client.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, (args[0] as LocationRequest).intervalMillis,
                    0f, listener, args[2] as Looper?)
                Tasks.forResult<Void>(null)
            }
            m.name == "removeLocationUpdates" && args.size == 1 && args[0] is LocationCallback -> {
                listeners.remove(args[0])?.let { lm.removeUpdates(it) }
                Tasks.forResult<Void>(null)
            }
            m.name == "equals" -> self === args[0]
            m.name == "hashCode" -> System.identityHashCode(self)
            m.name == "toString" -> "FusedLocationProviderClient(stand-in over LocationManager)"
            else -> throw UnsupportedOperationException("stand-in does not bridge FusedLocationProviderClient.${m.name}")
        }
    } as FusedLocationProviderClient
}

@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        /** What putDataItem stored, by uri (cleared after every test). */
        @JvmField val items = LinkedHashMap<Uri, DataItem>()

        @JvmStatic @Implementation
        fun getDataClient(context: Context): DataClient = InMemoryDataClient(context)

        @JvmStatic @Resetter
        fun reset() = items.clear()
    }
}

/** Only putDataItem is called by the app; DataClient's other abstract members fail. */
class InMemoryDataClient(context: Context) : DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    override fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val item = StoredDataItem(request.uri, request.data)
        // The item is stored at once and sent to no node. The request's assets are dropped, so
        // getAssets is always empty, unlike the real item.
        ShadowWearable.items[request.uri] = item
        return Tasks.forResult(item)
    }
    private fun <T> no(): Task<T> = Tasks.forException(UnsupportedOperationException("not in the stand-in"))
    override fun getDataItem(uri: Uri): Task<DataItem> = no()
    override fun addListener(l: OnDataChangedListener): Task<Void> = no()
    override fun addListener(l: OnDataChangedListener, uri: Uri, filter: Int): Task<Void> = no()
    override fun deleteDataItems(uri: Uri): Task<Int> = no()
    override fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = no()
    override fun getDataItems() = no<DataItemBuffer>()
    override fun getDataItems(uri: Uri) = no<DataItemBuffer>()
    override fun getDataItems(uri: Uri, filter: Int) = no<DataItemBuffer>()
    override fun getFdForAsset(asset: Asset) = no<GetFdForAssetResponse>()
    override fun getFdForAsset(asset: DataItemAsset) = no<GetFdForAssetResponse>()
    override fun removeListener(l: OnDataChangedListener): Task<Boolean> = no()
}

class StoredDataItem(private val itemUri: Uri, private var bytes: ByteArray?) : DataItem {
    override fun getUri() = itemUri
    override fun getData() = bytes
    override fun setData(data: ByteArray?): DataItem { bytes = data; return this }
    override fun getAssets(): Map<String, DataItemAsset> = emptyMap()
    /**
     * Returns this same mutable item, where the real freeze gives an immutable representation.
     */
    override fun freeze(): DataItem = this
    override fun isDataValid() = true
}
