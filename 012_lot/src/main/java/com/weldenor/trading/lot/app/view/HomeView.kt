package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.i18n.bindI18n
import com.weldenor.trading.lot.app.javafx.dsl.addImageView
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat
import com.weldenor.trading.lot.app.javafx.pnl.applyPnlStyleClass
import com.weldenor.trading.lot.app.javafx.svg.svgImage
import com.weldenor.trading.lot.app.releasenote.ReleaseNoteViewer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.account.AccountFigure
import com.weldenor.trading.lot.business.account.AccountFiguresState
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.bindFlows
import javafx.geometry.Rectangle2D
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.text.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.tbee.javafx.scene.layout.MigPane

/**
 * Two columns split 60/40. The first row sizes to its content and the second row grows. The
 * content pane spans both rows of column 1, while the title takes only cell 0 0.
 */
class HomeView
    : MigPane("fill, ins 30, gap 24 24", "[60%, fill][40%, fill]", "[][grow, fill]"),
    /** Lifetime scope of any stream this view collects. Cancelling it (via [dispose])
     * stops its collectors. */
    CoroutineScope by CoroutineScope(
        SupervisorJob() + Dispatchers.Default + catchWithLogging(),
    ), CloseableView {

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/home.css")
        styleClass.add("home")

        addBackgroundArt()
        addContentGrid()
    }

    /**
     * Draws the background artwork of the Home view.
     */
    private fun addBackgroundArt() {
        // The !! makes construction fail at once if the artwork resource is not on the classpath.
        val ratImage = Image(HomeView::class.java.getResource("/com/weldenor/trading/lot/app/asset/view/home/ratte.png")!!.toExternalForm())
        addImageView(ratImage, "pos 0 n n 100%") {
            isPreserveRatio = true
            // Pass mouse clicks through the artwork to the layers underneath.
            isMouseTransparent = true
            // Crop the artwork's left margin.
            viewport = Rectangle2D(200.0, MOTIF_TOP, ratImage.width - MOTIF_WIDTH, ratImage.height - MOTIF_TOP)
            fitWidthProperty().bind(widthProperty().multiply(ART_WIDTH_FACTOR))
            fitHeightProperty().bind(heightProperty().multiply(ART_HEIGHT_FACTOR))
        }
    }

    private fun addContentGrid() {
        // Hero [60%]: the wordmark; when the actual width of the hero component is not wide enough for the complete
        // Title display, then display a short form
        addLabel(TITLE_FULL, "growx, cell 0 0") {
            styleClass.add("title")

            // A scratch Text node used to measure the wordmark.
            val measure = Text(TITLE_FULL)
            // The scratch Text gets the label's current font before each measurement, so a font
            // change alone can switch the title. The insets are added because the text must fit
            // inside the padding, not just the raw width.
            val updateTitle = {
                measure.font = font
                val fullWidth = measure.layoutBounds.width + snappedLeftInset() + snappedRightInset()
                // Only truncate once we actually have a laid-out width (width == 0 before first layout,
                // which would otherwise wrongly show the short title on initial render).
                text = if (width > 0 && width < fullWidth) TITLE_SHORT else TITLE_FULL
            }
            // A resize and a font change can each make the title fit or stop fitting, so both
            // re-run the check. Until one of them fires, the label keeps TITLE_FULL from
            // construction.
            widthProperty().addListener { _, _, _ -> updateTitle() }
            fontProperty().addListener { _, _, _ -> updateTitle() }
        }

        // Content [40%]: stacked vertically, whereas the module icons row is pushed to the bottom while the content
        // wraps at the top.
        addMigPane("fill, ins 0, wrap 1", "[grow, fill]", "[]push[]", "grow, cell 1 0 1 2") {
            addMigPane("ins 0, wrap 1, gap 0 16", "[grow, fill]", null, "growx, top") {
                // Only the first two notes returned become cards. An empty list adds no cards, and
                // the P&L card then sits at the top.
                ReleaseNoteViewer().readReleaseNotes().take(2).forEach { note ->
                    addMigPane("ins 18 20 18 20, wrap 1, gap 0 10", "[grow, fill]", "[][][]", "growx") {
                        styleClass.add("news-card")

                        addMigPane("ins 0", "[]push[]", "[]", "growx") {
                            addLabel("RELEASE") {
                                styleClass.add("news-badge")
                                // With no category, the badge gets the class news-badge-release
                                // and keeps the literal text "RELEASE". Otherwise the text follows
                                // the category's binding.
                                styleClass.add("news-badge-${note.category?.en?.lowercase() ?: "release"}")
                                note.category?.let { textProperty().bind(it.binding()) }
                            }
                            // A missing time shows as an empty label, not as "null".
                            addLabel(note.time ?: "") {
                                styleClass.add("news-time")
                            }
                        }

                        addLabel(null, "growx") {
                            styleClass.add("news-title")
                            isWrapText = true
                            textProperty().bind(note.title.binding())
                        }

                        addLabel(null, "growx") {
                            styleClass.add("news-content")
                            this.isWrapText = true
                            textProperty().bind(note.description.binding())
                        }
                    }
                }

                // Daily P&L and Net Liquidation card, placed below the release-note cards. Values are
                // summed across accounts and shown in the system currency.
                addMigPane("ins 18 20 18 20, wrap 1, gap 0 10", "[grow, fill]", "[][][][]", "growx") {
                    styleClass.add("news-card")

                    addLabel(null, "growx") {
                        styleClass.add("news-title")
                        textProperty().bindI18n(HomeView::class.java, "home", "dailyPnl.label")
                    }
                    addLabel("—", "growx") {
                        styleClass.add("pnl-value")
                        // The text follows the account figures and the configuration.
                        textProperty().bindFlows(
                            AccountManager.state,
                            PreConfiguration.state,
                        ) { figures, config ->
                            if (config.streamingMode.masksPnl) "********"
                                else figures.dailyPnlByAccount.toSystemSum()?.let {
                                    PnlFormat.formatAmount(it, config.systemCurrency, signed = true)
                                } ?: "—"
                        }
                        // Colour mirrors the sign of the value; re-applies whenever it or streaming mode changes.
                        bindSignStyleClass(this, { config -> config.streamingMode.masksPnl }, { figures -> figures.dailyPnlByAccount })
                    }

                    addLabel(null, "growx") {
                        styleClass.add("news-title")
                        textProperty().bindI18n(HomeView::class.java, "home", "netLiquidation.label")
                    }
                    addLabel("—", "growx") {
                        styleClass.add("pnl-value")
                        // Same masking rule as the daily P&L, but keyed on masksBalance, so the
                        // two values can be hidden independently.
                        textProperty().bindFlows(
                            AccountManager.state,
                            PreConfiguration.state,
                        ) { figures, config ->
                            if (config.streamingMode.masksBalance) "********"
                                else figures.netLiquidationByAccount.toSystemSum()?.let {
                                    "${formatPlain(it)} ${config.systemCurrency}"
                                } ?: "—"
                        }
                        // Colour mirrors the sign of the balance; masked together with the balance.
                        bindSignStyleClass(this, { config -> config.streamingMode.masksBalance }, { figures -> figures.netLiquidationByAccount })
                    }
                }
            }

            addMigPane("ins 0", "push[]14[]14[]push", "[]", "growx") {
                // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE marker. The icon row cannot grow
                // past its preferred height, so the "push" row constraint keeps it at the bottom.
                maxHeight = Double.NEGATIVE_INFINITY

                // Ordering: Argon, Carbon, Titan.
                addModuleIcon("/com/weldenor/trading/lot/app/asset/argon.svg", LicenseManager.argonLicensedState(this@HomeView))
                // Each license state is created with this view as its scope, so dispose() also
                // ends these streams.
                addModuleIcon("/com/weldenor/trading/lot/app/asset/carbon.svg", LicenseManager.carbonLicensedState(this@HomeView))
                addModuleIcon("/com/weldenor/trading/lot/app/asset/titan.svg", LicenseManager.titanEgsLicensedStateState(this@HomeView))
            }
        }
    }

    /** Adds the module SVG icon — sized by the view's width — to the module icon row. */
    private fun MigPane.addModuleIcon(path: String, enabled: StateFlow<Boolean>) {
        // hidemode 2 gives an invisible icon zero size in the layout. The remaining icons then
        // close up and stay centred between the push gaps.
        addImageView(svgImage(path), "hidemode 2") {
            isPreserveRatio = true
            fitWidthProperty().bind(this@HomeView.widthProperty().multiply(ICON_WIDTH_FACTOR))

            // Show/hide live with the license: bind visibility directly so the grid reflows as
            // licenses change after (and during) the initial load.
            isVisible = enabled.value
            visibleProperty().bindFlow(enabled)
        }
    }

    /**
     * Applies the sign style class from [PnlFormat.styleClassFor] to [label], computed from the
     * system sum of [amounts] and from [masked], re-applied whenever the account figures or the
     * configuration change.
     */
    private fun bindSignStyleClass(
        label: Label,
        masked: (PreConfiguration.ConfigState) -> Boolean = { false },
        amounts: (AccountFiguresState) -> Map<String, AccountFigure>,
    ) {
        // Runs on the JavaFX thread because it edits the style classes of a live node, and this
        // scope's default dispatcher is Dispatchers.Default. Because it is launched in this view's
        // scope, dispose() stops it.
        launch(Dispatchers.JavaFx) {
            // Either stream changing re-derives the class. distinctUntilChanged skips re-applying
            // when the sign or mask result is unchanged.
            AccountManager.state
                .combine(PreConfiguration.state) { figures, config ->
                    PnlFormat.styleClassFor(amounts(figures).toSystemSum(), masked(config))
                }
                .distinctUntilChanged()
                .collect { pnlStyleClass ->
                    label.applyPnlStyleClass(pnlStyleClass)
                }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        private const val TITLE_FULL = "Lab of Trades"

        /** Compact wordmark shown when the full title no longer fits the available width. */
        private const val TITLE_SHORT = "LOT"

        /**
         * Top of the horizontal band kept from the source artwork, in pixels from the
         * top
         */
        private const val MOTIF_TOP = 0.0

        /** Width trimmed from the source artwork, in pixels. */
        private const val MOTIF_WIDTH = 100.0

        /**
         * Vertical extent (as a fraction of the view height) the cropped background
         * is stretched to fill.
         */
        private const val ART_HEIGHT_FACTOR = 0.95

        /** Horizontal extent (fraction of view width) the cropped background is stretched to fill. */
        private const val ART_WIDTH_FACTOR = 0.9

        /** Module icon width as a fraction of the view width. */
        private const val ICON_WIDTH_FACTOR = 0.1
    }

    override fun dispose() {
        // Cancels the SupervisorJob, which stops every coroutine launched in this view's scope.
        // The view should not be reused afterwards.
        cancel()
    }

}
