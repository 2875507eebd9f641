/*
 * Connection security modes for a server setting, with display labels.
 */
package app.lorlaro.mail.data

enum class Security(val label: String) {
    SSL("SSL/TLS"),
    STARTTLS("STARTTLS"),
    NONE("None"),
}
