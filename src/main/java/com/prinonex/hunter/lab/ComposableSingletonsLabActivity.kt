/*
 * Each button label is a composable lambda stored once as an object field, so every composition
 * reuses the same instance instead of building a new lambda.
 */
package com.prinonex.hunter.lab

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shared by the lab screen.
internal object ComposableSingletonsLabActivity {
  /**
   * The RowScope receiver lets these lambdas serve as a material3 button's content slot.
   */
  internal val runLinearitySweepLabel:
      @Composable RowScope.() -> Unit = {
      Text(text = "Run linearity sweep (\u22482 min)")
  }


  internal val runExposureProbeLabel:
      @Composable RowScope.() -> Unit = {
      Text(text = "Run vendor-tag exposure probe (\u22483 min)")
  }
}
