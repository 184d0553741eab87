/*
 * Draws a membership purchase screen. A cropped header image sits behind a column holding a
 * scrolling introduction (headline, feature checklist, an auto-advancing review carousel with page
 * dots), a height-capped list of selectable product cards, an optional status line, a retry
 * button, the main action button and legal links, with a close button floating at the top end. The
 * caller holds every piece of business state: selection, status text, action label and enabled
 * flag come in as parameters, and taps go back out through callbacks. The screen itself keeps only
 * scroll and pager state. Prices arrive as integers in hundredths and are formatted with
 * BigDecimal.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.data.AndroidDurationUnit
import com.calbevex.iplan.data.AndroidProduct
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.pageWindowInsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fixed palette for this screen; the selection and outline colours also drive each product card's
 * border and radio dot.
 */
private val Background = Color(0xFFF6FEFD)
private val Ink = Color(0xFF141414)
internal val SecondaryInk = Color(0xFF505453)
internal val FeatureAccent = Color(0xFF576CDB)
private val SelectionAccent = Color(0xFF8B84F8)
private val Outline = Color(0xFFDEDEDE)
private val PurchaseAccent = Color(0xFFF8A645)
internal val ReviewAccent = Color(0xFFF4AD41)

/**
 * Layout sizes; content is capped at this width so the screen stays centred on tablets and in
 * landscape.
 */
private val MaxContentWidth = 560.dp
private val HeroHeight = 130.dp
private val ContentInset = 16.dp
private val CloseButtonSize = 44.dp
private val IntroTopSpace = 80.dp
private val FeatureIconSize = 20.dp
private val FeatureGap = 10.dp
private val ReviewInset = 24.dp
private val ReviewDotSize = 7.dp
private val CardShape = RoundedCornerShape(16.dp)
private val CardMinHeight = 62.dp
private val CardGap = 14.dp
private val PurchaseHeight = 54.dp
/**
 * Share of the available height the product list may take before it scrolls on its own.
 */
private const val CatalogHeightFraction = 0.42f
/**
 * The wait starts only after the previous animation finishes, so each review advances roughly
 * every 3.5 s (2,500 ms wait plus 1,000 ms animation).
 */
private const val ReviewIntervalMs: Long = 2_500
private const val ReviewAnimationMs = 1_000
/**
 * String resources shown as checklist rows, in this order.
 */
private val Features = listOf(
    R.string.paywall_feature_sync,
    R.string.paywall_feature_notes,
    R.string.paywall_feature_check_in,
    R.string.paywall_feature_customize,
    R.string.paywall_feature_notifications,
)
/**
 * Its size sets the pager's page count, the number of dots and the wrap-around modulo, so it must
 * stay non-empty.
 */
internal val Reviews = listOf(
    R.string.paywall_review_teaching,
    R.string.paywall_review_lifetime,
    R.string.paywall_review_tasks,
)

/**
 * Pure display of caller state. `status` and `action` are string resource ids, a null `status`
 * hides the message line, a null `retry` hides the retry button, and a null `onViewOrder` hides
 * the order link.
 */
@Composable
fun MembershipPaywall(
    products: List<AndroidProduct>,
    selectedId: String?,
    status: Int?,
    action: Int,
    actionEnabled: Boolean,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    onAction: () -> Unit,
    onViewOrder: (() -> Unit)?,
    retry: (() -> Unit)?,
) {
    // The decorative hero image is drawn first, so the content laid over it in the same Box
    // appears on top.
    Box(Modifier.fillMaxSize().background(Background), contentAlignment = Alignment.TopCenter) {
        Image(
            painterResource(R.drawable.membership_paywall_heading),
            contentDescription = null,
            modifier = Modifier.widthIn(max = MaxContentWidth).fillMaxWidth().height(HeroHeight),
            contentScale = ContentScale.Crop,
        )

        // BoxWithConstraints exposes the inset-adjusted height, which caps the product list below.
        BoxWithConstraints(Modifier.pageWindowInsets().widthIn(max = MaxContentWidth).fillMaxSize()) {
            // For example, 700.dp of available height gives a 294.dp list cap.
            val catalogMaxHeight = maxHeight * CatalogHeightFraction
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The weighted introduction takes whatever height remains and scrolls inside it,
                // keeping the products, button and links pinned below it.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(IntroTopSpace))
                    PaywallIntroduction()
                }
                // With no products, the list is omitted entirely, so the status and action sit
                // directly under the introduction.
                if (products.isNotEmpty()) {
                    LazyColumn(
                        Modifier.fillMaxWidth().heightIn(max = catalogMaxHeight).selectableGroup(),
                        contentPadding = PaddingValues(start = ContentInset, top = 8.dp, end = ContentInset, bottom = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(CardGap),
                    ) {
                        // LazyColumn keys must be unique, so two products sharing an id would
                        // throw; keying by id keeps each row's state attached to its product when
                        // the list changes.
                        items(products.size, key = { products[it].id }) { index ->
                            val product = products[index]
                            // Selection matches by id, so a null or unknown `selectedId` leaves
                            // every card unselected.
                            MembershipProductRow(product, product.id == selectedId) { onSelect(product.id) }
                        }
                    }
                }
                // A polite live region makes screen readers announce the status whenever its text
                // changes.
                if (status != null) Text(
                    stringResource(status),
                    Modifier.padding(horizontal = ContentInset, vertical = 4.dp)
                        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
                    color = SecondaryInk, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                if (retry != null) TextButton(retry) { Text(stringResource(R.string.paywall_retry)) }
                // Enabled state comes entirely from the caller; the button does not check whether
                // a product is selected.
                Button(
                    onClick = onAction, enabled = actionEnabled,
                    modifier = Modifier.padding(horizontal = ContentInset, vertical = 0.dp).padding(top = 6.dp).fillMaxWidth().heightIn(min = PurchaseHeight),
                    shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = PurchaseAccent, contentColor = Color.White),
                ) { Text(stringResource(action), fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                LegalLinks(onViewOrder)
            }
            // Declared after the Column so it draws above the content and receives touches first.
            IconButton(onBack, Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = ContentInset).size(CloseButtonSize).background(Color.White, CircleShape)) {
                IPlanIcon(AppIcon.Close, stringResource(R.string.cd_close_paywall))
            }
        }
    }
}

/**
 * Lays out the headline, the feature checklist, the review carousel and the carousel's page dots.
 */
@Composable private fun PaywallIntroduction() {
    Text(
        stringResource(R.string.paywall_headline), Modifier.padding(horizontal = ContentInset),
        color = Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 40.sp,
    )
    Column(Modifier.padding(horizontal = ReviewInset, vertical = 0.dp).padding(top = 24.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(FeatureGap), horizontalAlignment = Alignment.Start) {
        Features.forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                IPlanIcon(AppIcon.Check, null, Modifier.size(FeatureIconSize), tint = FeatureAccent)
                Text(stringResource(item), color = Ink, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
    val reviewPager = rememberPagerState(pageCount = { Reviews.size })
    // Advances the review carousel periodically unless the user is scrolling it.
    LaunchedEffect(reviewPager) {
        // The loop ends only when the effect's coroutine is cancelled, that is, when this
        // composable leaves the composition.
        while (true) {
            delay(ReviewIntervalMs)
            // While the user drags, this tick is skipped and the loop simply waits another
            // interval.
            if (!reviewPager.isScrollInProgress) {
                try {
                    // The modulo wraps the last review back to the first: with three reviews, page
                    // 2 goes to page 0.
                    reviewPager.animateScrollToPage(
                        (reviewPager.currentPage + 1) % Reviews.size,
                        animationSpec = tween(ReviewAnimationMs),
                    )
                } catch (e: CancellationException) {
                    // A drag that interrupts the animation only ends this tick, not the loop.
                    ensureActive()
                }
            }
        }
    }
    // Keeping `lastIndex` pages beyond the viewport keeps every review composed, so neighbours are
    // laid out before they slide in.
    HorizontalPager(
        state = reviewPager,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = ReviewInset),
        pageSpacing = ReviewInset,
        verticalAlignment = Alignment.Top,
        beyondViewportPageCount = Reviews.lastIndex,
    ) { page ->
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Five stars are shown on every review; no rating value is involved.
                repeat(5) {
                    IPlanIcon(AppIcon.Star, null, Modifier.size(12.dp), tint = ReviewAccent)
                }
            }
            Text(stringResource(Reviews[page]), color = SecondaryInk, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
        }
    }
    Row(
        Modifier.padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // `currentPage` flips once a swipe passes the halfway point, so the highlighted dot can
        // change before the animation ends.
        repeat(Reviews.size) { page ->
            Box(Modifier.size(ReviewDotSize).background(if (reviewPager.currentPage == page) SecondaryInk else Outline, CircleShape))
        }
    }
}

/**
 * Builds one radio-style card: a dot, the name with a period or monthly subtitle, and the price,
 * plus the struck-through original price when discounted.
 */
@Composable internal fun MembershipProductRow(product: AndroidProduct, selected: Boolean, onSelect: () -> Unit) {
    val accent = if (selected) SelectionAccent else Outline
    // A missing count becomes 0 for the plural lookups; the lifetime branch ignores it.
    val count = product.duration.value ?: 0
    val period = when (product.duration.unit) {
        AndroidDurationUnit.Minute -> pluralStringResource(R.plurals.paywall_duration_minutes, count, count)
        AndroidDurationUnit.Day -> pluralStringResource(R.plurals.paywall_duration_days, count, count)
        AndroidDurationUnit.Lifetime -> stringResource(R.string.paywall_duration_lifetime)
    }
    // Only products of exactly 365 days get a monthly figure: 12800 becomes 128.00 / 12 = 10.666…,
    // rounded half-up to one decimal, giving ¥10.7. 12000 gives ¥10.0, keeping the trailing zero.
    val monthlyEquivalent = if (product.duration.unit == AndroidDurationUnit.Day && count == 365) {
        BigDecimal.valueOf(product.payablePriceFen.toLong(), 2).divide(BigDecimal.valueOf(12), 1, RoundingMode.HALF_UP)
            .let { stringResource(R.string.paywall_monthly_equivalent, "¥${it.toPlainString()}") }
    } else null
    // Clip comes before background and selectable so the ripple follows the card's corners.
    // Padding is applied last so the whole card, padding included, is the touch target. The
    // RadioButton role pairs with the parent's selectableGroup for accessibility.
    Row(
        Modifier.fillMaxWidth().heightIn(min = CardMinHeight).clip(CardShape).background(Color.White)
            .border(2.dp, accent, CardShape).selectable(selected, role = Role.RadioButton, onClick = onSelect).padding(horizontal = ContentInset, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio indicator is filled with a check when selected, and only outlined otherwise.
        Box(Modifier.size(17.dp).background(if (selected) SelectionAccent else Color.Transparent, CircleShape).border(1.5.dp, accent, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) IPlanIcon(AppIcon.Check, null, Modifier.size(11.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            Text(product.displayName, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
            Text(
                if (monthlyEquivalent == null) period else stringResource(R.string.paywall_subtitle, period, monthlyEquivalent),
                color = SecondaryInk, fontSize = 12.sp, lineHeight = 16.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The original price appears only when the payable price is strictly lower; equal or
            // higher prices show just the payable one.
            if (product.payablePriceFen < product.originalPriceFen) Text(
                yuan(product.originalPriceFen), color = SecondaryInk, fontSize = 12.sp,
                textDecoration = TextDecoration.LineThrough,
            )
            Text(yuan(product.payablePriceFen), color = Ink, fontSize = 17.sp)
        }
    }
}

/**
 * Shows order, privacy and terms links; the two document links open in the platform's URI handler.
 */
@Composable private fun LegalLinks(onViewOrder: (() -> Unit)?) {
    val uriHandler = LocalUriHandler.current
    val configuration = LocalConfiguration.current
    // Only the first locale counts: any Chinese locale maps to "zh", and every other language
    // falls back to "en" in the link path.
    val language = if (configuration.locales[0].language == "zh") "zh" else "en"
    // With the order link there are three buttons spread across the row; without it, the two
    // document links are centred.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = ContentInset),
        horizontalArrangement = if (onViewOrder == null) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        if (onViewOrder != null) TextButton(onViewOrder) { Text(stringResource(R.string.paywall_view_order)) }
        TextButton({ uriHandler.openUri("https://legal.example/$language/iplan/privacy/") }) { Text(stringResource(R.string.paywall_privacy)) }
        TextButton({ uriHandler.openUri("https://legal.example/$language/iplan/terms/") }) { Text(stringResource(R.string.paywall_terms)) }
    }
}

/**
 * Scale 2 divides by 100 and trailing zeros are dropped: 3650 becomes ¥36.5 and 1000 becomes ¥10.
 * toPlainString keeps the result out of exponent form such as 1E+1.
 */
private fun yuan(fen: Int) = "¥" + BigDecimal.valueOf(fen.toLong(), 2).stripTrailingZeros().toPlainString()
