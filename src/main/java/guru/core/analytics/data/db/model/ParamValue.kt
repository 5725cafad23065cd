package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

// 1）s  string
// 2）i  int64
// 3）d  double
data class ParamValue(
    @SerializedName("s") val s: String? = null,
    @SerializedName("i") val i: Long? = null,
    @SerializedName("d") val d: Double? = null
)
