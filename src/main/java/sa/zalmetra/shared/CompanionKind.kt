/*
 * The kinds of companion app that pair with the cashier. code names their artwork and test tags;
 * title and description follow the current language each time they are read.
 */
package sa.zalmetra.shared

enum class CompanionKind(
    val code: String,
    private val arabicTitle: String,
    private val englishTitle: String,
    private val arabicDescription: String,
    private val englishDescription: String,
) {
    DISPLAY(
        "display",
        "شاشة الطلبات",
        "Orders screen",
        "تعرض للعملاء أرقام الطلبات قيد التحضير والجاهزة للاستلام.",
        "Shows customers which order numbers are being prepared and which are ready for pickup.",
    ),
    MENU(
        "menu",
        "المنيو الذاتي",
        "Self-order menu",
        "يتصفح العملاء المنيو ويرسلون طلباتهم إلى الكاشير.",
        "Customers browse the menu and send their orders to the cashier.",
    );

    val title: String get() = companionText(arabicTitle, englishTitle)

    val description: String get() = companionText(arabicDescription, englishDescription)
}
