/*
 * A product's option group and its choices, as ProductOptions decodes them. Prices and costs are
 * whole hundredths; label is the name in the current language.
 */
package sa.zalmetra.shared

data class ProductOptionGroup(
    val id: String,
    val name: String,
    val nameEn: String,
    val required: Boolean,
    val multiple: Boolean,
    val choices: List<ProductChoice>,
) {
    val label: String get() = localizedName(name, nameEn)
}

data class ProductChoice(
    val id: String,
    val name: String,
    val nameEn: String,
    val price: Long,
    val cost: Long,
) {
    val label: String get() = localizedName(name, nameEn)
}
