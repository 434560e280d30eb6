@file:JvmName("BuildKt")

package hydraulic.factory.builds

const val CONFIG_ORIGIN_PATH_PREFIX_TOKEN = "ORIGIN/"
