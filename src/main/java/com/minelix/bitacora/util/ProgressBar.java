/*
 * Animates three vertically stacked dots. With no load value they take turns pulsing: each swells,
 * splits in two and merges back. Once progress is set, each dot moves into a progress row with an
 * outlined track and a filled capsule. Every onDraw measures elapsed time, advances the pulse and
 * progress counters, picks each dot's state, grows or fades the tracks, recomputes radius and
 * baseline from the view size, draws, and calls invalidate to request the next frame. The update
 * helpers share the fields below and rely on running in the order onDraw calls them.
 */
package com.minelix.bitacora.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.widget.ContentLoadingProgressBar;

/**
 * Custom progress bar.
 * It draws 3 periodic pulsing circles when load progress is not available
 * and 3 circles separated by pulsing disk when there is progress.
 */
public class ProgressBar extends ContentLoadingProgressBar {
  /**
   * Per-dot drawing state: Growing swells the radius, Separating and Joining stretch one dot into
   * two halves and back, and Idle draws a single dot.
   */
  enum CircleState {
    Idle, Growing, Separating, Joining;
  }
  
  public static final int NUM_CIRCLES = 3;
  public static final int PULSE_STEPS = NUM_CIRCLES;
  
  /**
   * Multiples of the base radius: separationScaleX sets how far apart split halves end up,
   * separationScaleY the vertical distance between dot centers, and pulseScale the extra radius at
   * the peak of a swell.
   */
  float separationScaleX = 2.7f;
  float separationScaleY = 3.5f;
  float pulseScale = .35f;
  float animationDuration = 1.1f;
  /**
   * Counter units per second squared and per second; they limit how fast progressCounter chases
   * the load value.
   */
  float progressAccel = 2000;
  float progressVelMax = 1000;
  RectF workRect = new RectF();
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  Path path = new Path();
  long frameTime;
  /**
   * A value of -1 marks that no frame has been drawn yet, so the first frame advances by zero
   * milliseconds.
   */
  long lastFrameTime = -1;
  int frameDelta;
  /**
   * Milliseconds of pulse animation elapsed; separationCounter trails it by half a pulse period,
   * so a dot starts splitting halfway through its swell.
   */
  long pulseCounter = 0;
  long separationCounter;
  /**
   * progressCounter runs from 0 to progressPeriod as the animated copy of loadProgress; reaching
   * progressPeriod means done.
   */
  int progressPeriod;
  int progressCounter;
  int progressDelta;
  int colorFadeInCounter;
  float baselineX;
  int colorFadeInPeriod;
  long pulsePeriod;
  float radius;
  /**
   * wasDoingPulse starts true for every dot and is false while a dot is in progress mode;
   * lastPulseState keeps the previous frame's pulse state to detect a change from Separating to
   * Joining.
   */
  CircleState currentCircleState[] = new CircleState[NUM_CIRCLES];
  CircleState lastPulseState[] = new CircleState[NUM_CIRCLES];
  boolean wasDoingPulse[] = new boolean[NUM_CIRCLES];
  /**
   * Per segment, indexPeriod is its span of progressCounter, targetIndexProgress the part of
   * loadProgress inside it, and indexProgress the animated part; referenceBarProgress counts
   * milliseconds of track growth.
   */
  float circleXDelta[] = new float[NUM_CIRCLES];
  int indexProgress[] = new int[NUM_CIRCLES];
  int targetIndexProgress[] = new int[NUM_CIRCLES];
  int indexPeriod[] = new int[NUM_CIRCLES];
  long referenceBarProgress[] = new long[NUM_CIRCLES];
  long referenceBarPeriod;
  int loadProgress;
  OnDoneListener onDoneListener;
  
  public ProgressBar(Context context) {
    super(context);
    // Max matches the 0..100 range of loadProgress. With the default 1.1 s, setAnimationDuration
    // gives progressPeriod 1100, pulsePeriod 440 and referenceBarPeriod 732.
    setMax(100);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    for (int i = 0; i < NUM_CIRCLES; i++) wasDoingPulse[i] = true;
    setAnimationDuration(animationDuration);
  }
  
  public ProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setMax(100);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    for (int i = 0; i < NUM_CIRCLES; i++) wasDoingPulse[i] = true;
    setAnimationDuration(animationDuration);
  }
  
  public void setLoadProgress(int loadProgress) {
    // Out-of-range values are clamped, so 150 becomes 100; the drawing then moves toward it over
    // later frames.
    this.loadProgress = Math.min(100, Math.max(0, loadProgress));
  }
  
  public int getLoadProgress() {
    return loadProgress;
  }
  
  public void setOnDoneListener(OnDoneListener onDoneListener) {
    this.onDoneListener = onDoneListener;
  }
  
  public boolean isDone() {
    // This can only hold once the last dot's segment has filled, because updateProgressCounters
    // caps the counter at the end of the furthest progress-mode segment.
    if (progressCounter == progressPeriod) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  protected synchronized void onDraw(Canvas canvas) {
    frameTime = System.currentTimeMillis();
    // Time steps are capped at 50 ms so a stall does not make the animation jump.
    frameDelta = lastFrameTime == -1
        ? 0
        : (int) Math.min(frameTime - lastFrameTime, 50);
    // Captured before the updates so the listener fires only on the frame where done first becomes
    // true.
    boolean wasDone = isDone();
    
    // Uses the radius from the previous frame, because fixBaselineAndRadius updates it later in
    // this pass; on the first frame the stroke width is zero.
    paint.setStrokeWidth(radius * .1f);
    
    updateColor();
    updateCounters();
    updateCircleStates();
    updateProgressCounters();
    updateReferenceBarProgress();
    fixBaselineAndRadius();
    drawCircles(canvas);
    
    lastFrameTime = frameTime;
    invalidate();
    
    if (!wasDone && isDone() && onDoneListener != null) {
      onDoneListener.progressBarDone(this);
    }
  }
  
  private void updateColor() {
    // Alpha ramps from 0 to 255 over colorFadeInPeriod and then stays; an intensity of 0.5 gives
    // alpha 127, color 0x7F000000.
    if (colorFadeInCounter < colorFadeInPeriod) {
      colorFadeInCounter += frameDelta;
      if (colorFadeInCounter > colorFadeInPeriod) colorFadeInCounter = colorFadeInPeriod;
      float intensity = expInterp.interp(colorFadeInCounter * 1f / colorFadeInPeriod);
      paint.setColor(0x00000000 + (((int) (intensity * 0xff)) << 24));
    }
  }
  
  private void updateCounters() {
    pulseCounter += frameDelta;
    separationCounter = pulseCounter - pulsePeriod / 2;
    // Both sides are scaled by 100 so they compare exactly; loadProgress 50 with progressPeriod
    // 1100 gives relProgress 55000, a target counter of 550.
    long relProgress = loadProgress * progressPeriod;
    long counterProgress = progressCounter * 100;
    
    if (counterProgress == relProgress) {
      progressDelta = 0;
    } else {
      long newProgressCounter = relProgress / 100;
      int progressLeft = (int) (newProgressCounter - progressCounter);
      
      // Move at most at progressVelMax; near the target the speed is
      // sqrt(2 * a * progressLeft), so that v * v / (2 * a) fits the distance left.
      float nextVelocity = progressVelMax * progressVelMax / (2 * progressAccel) <= Math.abs(progressLeft)
          ? progressVelMax
          : (float) Math.sqrt(Math.abs(2 * progressAccel * progressLeft));
      // Above 250 units left (1000 squared over 4000), the speed is 1000 units per second, so a 16
      // ms frame steps 16 units; with 100 left, the speed drops to about 632.
      float nextDeltaSeconds = nextVelocity * frameDelta;
      float nextDelta = nextDeltaSeconds * (counterProgress < relProgress ? 1 : -1) / 1000;
      progressDelta = (int) nextDelta;
      
      // Truncation can give zero, so the counter is nudged by one unit. The overshoot check below
      // pulls it back to the target, which yields zero when the truncated target already equals
      // the counter.
      if (progressDelta == 0) progressDelta = counterProgress < relProgress ? 1 : -1;
      if (counterProgress < relProgress && progressCounter + progressDelta > newProgressCounter
          || counterProgress > relProgress && progressCounter + progressDelta < newProgressCounter
      ) {
        progressDelta = (int) (newProgressCounter - progressCounter);
      }
    }
  }
  
  private void updateCircleStates() {
    for (int i = 0; i < NUM_CIRCLES; i++) {
      CircleState pulseState = getPulseState(i);
      CircleState progressState = getProgressState(i, pulseState);
      
      // A non-null progress state puts the dot into progress mode. A progress-mode dot returns to
      // pulsing only when its pulse state goes from Separating to Joining; otherwise it keeps its
      // previous state.
      if (progressState != null) {
        currentCircleState[i] = progressState;
        wasDoingPulse[i] = false;
      } else if (wasDoingPulse[i]
          || pulseState == CircleState.Joining
          && lastPulseState[i] == CircleState.Separating
      ) {
        currentCircleState[i] = pulseState;
        wasDoingPulse[i] = true;
      }
      
      lastPulseState[i] = pulseState;
    }
  }
  
  private CircleState getProgressState(int i, CircleState pulseState) {
    // Start of this dot's segment; with progressPeriod 1100 the thresholds are 0, 366 and 733.
    int segmentThreshold = progressPeriod * i / NUM_CIRCLES;
    if (progressCounter + progressDelta > segmentThreshold) {
    
      // A dot already in progress mode still swells when the pulse clock reaches its turn.
      if (!wasDoingPulse[i]) {
        if (pulseCounter / pulsePeriod % NUM_CIRCLES == i) {
          return CircleState.Growing;
        } else {
          return CircleState.Idle;
        }
      }
      
      // Circles are doing pulse and, now, they shouldn't anymore.
      // PointProgress should start and “break” this pulse.
      else if (currentCircleState[i] == CircleState.Separating && pulseState == CircleState.Joining) {
        return CircleState.Idle;
      }
      
    } else if (!wasDoingPulse[i]
        && currentCircleState[i] == CircleState.Growing
    ) {
      // The counter is back before this segment: a dot caught mid-swell finishes it and turns Idle
      // once its pulse reaches Separating.
      if (pulseCounter / pulsePeriod % NUM_CIRCLES == i) {
        return CircleState.Growing;
      } else if (pulseState == CircleState.Separating) {
        return CircleState.Idle;
      }
    }
    
    // While the dot's track is still visible, for example while it fades after loadProgress
    // returns to 0, the dot stays in progress mode.
    if (getRelativeReferenceBarProgress(i) > 0) {
      return CircleState.Idle;
    }
    
    // Null lets updateCircleStates hand the dot back to the pulse cycle.
    return null;
  }
  
  private CircleState getPulseState(int i) {
    // Dots take pulsePeriod-long turns in order 0, 1, 2. With pulsePeriod 440 at pulseCounter
    // 1000, 1000/440 = 2 makes dot 2 Growing. separationCounter 780 gives 780/440 = 1, so dot 1 is
    // Separating, and 340/440 = 0 makes dot 0 Joining. The positive checks skip early negative
    // counters, whose division still yields 0.
    if ((separationCounter - pulsePeriod) / pulsePeriod % NUM_CIRCLES == i
        && separationCounter - pulsePeriod > 0
        // We started “joining” the last bubble.
    ) {
      return CircleState.Joining;
    } else if (separationCounter / pulsePeriod % NUM_CIRCLES == i
        && separationCounter > 0
        // We started “separating” this bubble.
    ) {
      return CircleState.Separating;
    } else if (pulseCounter / pulsePeriod % NUM_CIRCLES == i) {
      return CircleState.Growing;
    } else {
      return CircleState.Idle;
    }
  }
  
  private void updateProgressCounters() {
    // lastProgressI is the last dot of the unbroken run of progress-mode dots starting from dot 0;
    // the counter moves only if dot 0 is in that run.
    int lastProgressI = -1;
    for (int i = 0; i < NUM_CIRCLES; i++) {
      if (!wasDoingPulse[i]) {
        lastProgressI = i;
      } else {
        break;
      }
    }
    int relLoadProgress = loadProgress * progressPeriod / 100;
    if (lastProgressI >= 0) {
      int i = lastProgressI;
      int endSegmentLoadProgress = progressPeriod * (i + 1) / NUM_CIRCLES;
      int nextCounter = progressCounter + progressDelta;
      // The counter cannot pass the end of the furthest progress dot's segment, so a later segment
      // waits until its dot leaves the pulse cycle; with only dot 0 in the run and period 1100, it
      // stops at 366.
      progressCounter = nextCounter <= endSegmentLoadProgress
          ? nextCounter
          : endSegmentLoadProgress;
    }
    
    for (int i = 0; i < NUM_CIRCLES; i++) {
      int beginSegmentLoadProgress = progressPeriod * i / NUM_CIRCLES;
      int endSegmentLoadProgress = progressPeriod * (i + 1) / NUM_CIRCLES;
      // With progressPeriod 1100 the segment spans are 366, 367 and 367.
      indexPeriod[i] = endSegmentLoadProgress - beginSegmentLoadProgress;
      
      targetIndexProgress[i] = clamp(
          relLoadProgress - beginSegmentLoadProgress,
          0,
          indexPeriod[i]
      );
      // When the segment's target is zero, indexProgress keeps its value, so a track fading after
      // a reset keeps its last fill.
      if (targetIndexProgress[i] != 0) {
        indexProgress[i] = clamp(
            progressCounter - beginSegmentLoadProgress,
            0,
            indexPeriod[i]
        );
      }
    }
  }
  
  private void updateReferenceBarProgress() {
    for (int i = 0; i < NUM_CIRCLES; i++) {
      // Tracks change by one unit per millisecond between 0 and referenceBarPeriod; growth starts
      // only once the segment shows some animated progress.
      if (targetIndexProgress[i] == 0) {
        // Fade out. This handles loadProgress reset to 0.
        if (referenceBarProgress[i] > 0) {
          referenceBarProgress[i] -= frameDelta;
          referenceBarProgress[i] = Math.max(0, referenceBarProgress[i]);
        }
      } else if (indexProgress[i] > 0 && referenceBarProgress[i] < referenceBarPeriod) {
        referenceBarProgress[i] += frameDelta;
        referenceBarProgress[i] = Math.min(referenceBarPeriod, referenceBarProgress[i]);
      }
    }
  }
  
  private float getRelativeReferenceBarProgress(int i) {
    // Maps track time to the range 0..1 for layout; 366 of 732 ms passes 0.5 to the interpolator.
    return SmoothInterpolator.interpolate(referenceBarProgress[i] * 1f / referenceBarPeriod);
  }
  
  private void fixBaselineAndRadius() {
    float maxRefBarProgress = 0;
    
    // The furthest-grown track decides the shift; the scan stops early once one is full.
    for (int i = NUM_CIRCLES - 1; i >= 0; i--) {
      float refBarProgress = getRelativeReferenceBarProgress(i);
      
      if (refBarProgress > maxRefBarProgress) maxRefBarProgress = refBarProgress;
      if (maxRefBarProgress == 1) break;
    }
    
    // baselineX slides from the view center, when no track is shown, to a left margin of radius
    // times (pulseScale + 1 + separationScaleX / 2), when a track is full.
    baselineX = getWidth() / 2 * (1 - maxRefBarProgress)
        + radius * (pulseScale + 1 + separationScaleX / 2) * maxRefBarProgress;
    // The height holds two outer margins of 1 + pulseScale radii plus two center spacings of
    // separationScaleY radii: 9.7 radii with the defaults, so a 97 px view gives radius 10.
    radius = getHeight() / ((separationScaleY - 2) * 2 + 3 * 2 + pulseScale * 2);
  }
  
  private void drawCircles(Canvas canvas) {
    for (int i = 0; i < NUM_CIRCLES; i++) {
      if (!wasDoingPulse[i]) {
        drawProgress(canvas, i);
      } else {
        // Pulsing dots sit exactly on the baseline.
        circleXDelta[i] = 0;
      }
      
      drawCircle(canvas, i, currentCircleState[i]);
    }
  }
  
  private void drawProgress(Canvas canvas, int pointI) {
    float refBarProgress = getRelativeReferenceBarProgress(pointI);
    
    if (refBarProgress < 1) {
      // While the track grows, the dot is pulled left by up to half a split width; it reaches the
      // baseline when the track is full.
      circleXDelta[pointI] = (refBarProgress - 1) * radius * separationScaleX / 2;
    } else {
      circleXDelta[pointI] = 0;
    }
    
    //noinspection ConstantConditions
    if (referenceBarProgress[pointI] > 0) {
      // The track is an outlined capsule (angle 0) starting one split width right of the dot; its
      // width leaves out three split widths so it fits the view. The fill style is restored
      // afterward for the dots.
      paint.setStyle(Paint.Style.STROKE);
      // Reference bar shouldn't be drawn under disk area.
      float referenceBarWidth = refBarProgress * (getWidth() - radius * 3 * separationScaleX);
      drawSeparatedCircles(
          canvas,
          referenceBarWidth,
          0,
          circleX(pointI) + referenceBarWidth / 2 + radius * separationScaleX,
          circleY(pointI),
          radius
      );
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    
    float normProgress = (indexProgress[pointI] * 1f / indexPeriod[pointI]);
    // The filled capsule never passes its track; indexProgress 183 of 366 gives 0.5, limited to
    // the track's current fraction.
    if (normProgress > refBarProgress) normProgress = refBarProgress;
    float progressWidth = normProgress * (getWidth() - radius * separationScaleX * 3);
    drawSeparatedCircles(
        canvas,
        progressWidth,
        0,
        circleX(pointI) + progressWidth / 2 + radius * separationScaleX,
        circleY(pointI),
        radius
    );
  }
  
  private float circleX(int i) {
    return baselineX + circleXDelta[i];
  }
  
  private float circleY(int i) {
    // The first center sits 1 + pulseScale radii down, so a fully swollen top dot touches the top
    // edge.
    return radius * (1 + pulseScale + i * separationScaleY);
  }
  
  private float circleR(CircleState circleState, int i) {
    if (circleState == CircleState.Growing) {
      // Raised-cosine swell: 1 radius at the start of the turn, 1 + pulseScale at its middle, and
      // back to 1 at its end; with pulseScale .35 the peak is 1.35 radii.
      return radius * (1 + pulseScale * (.5f - .5f * (float) Math.cos(2 * Math.PI * (pulseCounter % pulsePeriod) / pulsePeriod)));
    } else if (!wasDoingPulse[i]) {
      return radius;
    } else if (circleState == CircleState.Separating && separationCounter % pulsePeriod < pulsePeriod / 2) {
      return radius * (1 + pulseScale * (.5f - .5f * (float) Math.cos(2 * Math.PI * (pulseCounter % pulsePeriod) / pulsePeriod)));
    } else if (circleState == CircleState.Joining && separationCounter % pulsePeriod > pulsePeriod / 2) {
      return radius * (1 + pulseScale / 2 * (.5f - .5f * (float) Math.cos(2 * Math.PI * (pulseCounter % pulsePeriod) / pulsePeriod)));
    } else if (circleState == CircleState.Idle && separationCounter % pulsePeriod < pulsePeriod / 2) {
      return radius * (1 + pulseScale / 2 * (.5f - .5f * (float) Math.cos(2 * Math.PI * (pulseCounter % pulsePeriod) / pulsePeriod)));
    } else {
      return radius;
    }
  }
  
  private void drawCircle(Canvas canvas, int i, CircleState circleState) {
    float x = circleX(i);
    float y = circleY(i);
    float r = circleR(circleState, i);
    
    if (circleState == CircleState.Growing || circleState == CircleState.Idle) {
      canvas.drawCircle(x, y, r, paint);
      
    } else if (circleState == CircleState.Separating) {
      // The Separating value goes from 0 to 1 across the turn and Joining from 1 to 0; a remainder
      // of 110 of 440 gives 0.25 and 0.75 respectively.
      float normSeparation = separationCounter % pulsePeriod * 1f / pulsePeriod;
      drawSeparatedCircles(canvas, normSeparation, x, y, r);
      
    } else if (circleState == CircleState.Joining) {
      float normSeparation = (pulsePeriod - separationCounter % pulsePeriod) * 1f / pulsePeriod;
      drawSeparatedCircles(canvas, normSeparation, x, y, r);
    }
  }
  
  /**
   * Shared across instances; expInterp shapes the alpha fade-in and the bridge angle, and
   * inverseExpInterp the distance between the halves.
   */
  static final ExponentialInterpolator expInterp = new ExponentialInterpolator(2, false);
  static final ExponentialInterpolator inverseExpInterp = new ExponentialInterpolator(3, true);
  
  /**
   * Draws two circles connected by rectangle and arcs with tangent interpolation.
   * The rectangle is maximum width (when length == diameter) but doesn't have maximum height
   * (when it's also diameter) because arc line is approximately perpendicular
   * to the segment between two arcs centers.
   * This makes transition between pulse and rectangle state really smooth.
   *
   * @param canvas          Canvas
   * @param separationNorm  Normalized separation. At 0, it's a circle, at 1, it's two separated circles
   * @param centerX         Center of this connected circles group
   * @param centerY         Center of this connected circles group
   * @param normalizedR     Normalized radius of circle
   */
  private void drawSeparatedCircles(
      Canvas canvas,
      float separationNorm,
      float centerX,
      float centerY,
      float normalizedR
  ) {
    // Width and bridge angle follow separate curves, so the halves can move apart while the bridge
    // between them is still closing.
    float progressPointSectionWidth = inverseExpInterp.interp(separationNorm) * normalizedR * separationScaleX;
    float angleRad = (float) (expInterp.interp(separationNorm) * Math.PI / 2);
    
    // At a right angle the shape is drawn as two separate circles.
    if (angleRad >= Math.PI / 2) {
      canvas.drawCircle(centerX - progressPointSectionWidth / 2, centerY, normalizedR, paint);
      canvas.drawCircle(centerX + progressPointSectionWidth / 2, centerY, normalizedR, paint);
    } else {
      drawSeparatedCircles(canvas, progressPointSectionWidth, angleRad, centerX, centerY, normalizedR);
    }
  }
  
  private void drawSeparatedCircles(
      Canvas canvas,
      float progressPointSectionWidth,
      float angleRad,
      float centerX,
      float centerY,
      float normalizedR
  ) {
    path.reset();
    
    // startX is the left end's center; the right end's center lies progressPointSectionWidth
    // further right.
    float startX = centerX - progressPointSectionWidth / 2;
    
    float arcCumulativeXDelta = (float) Math.sin(angleRad);
    float arcCumulativeYDelta = (float) Math.cos(angleRad);
    float lineAngleK = (float) Math.tan(angleRad);
    
    float startI = (float) (angleRad * 180 / Math.PI);
    
    // Each end's arc stops angleRad away from vertical, at startX plus r sin and centerY plus or
    // minus r cos, where the bridges attach.
    float arcXDelta = normalizedR * arcCumulativeXDelta;
    float arcYDelta = normalizedR * arcCumulativeYDelta;
    
    path.moveTo(startX + arcXDelta, centerY + arcYDelta);
    float rectTop = workRect.top = centerY - normalizedR;
    float rectBottom = workRect.bottom = centerY + normalizedR;
    float rectLeft = workRect.left = startX - normalizedR;
    float rectRight = workRect.right = startX + normalizedR;
    // Android measures arc angles clockwise from the positive x axis, so this traces the left end
    // from its lower attach point around the left side to its upper one.
    path.arcTo(workRect, 90 - startI, 180 + 2 * startI);
    addSmoothSeparationToPath(
        path,
        progressPointSectionWidth, startI,
        startX, centerY,
        arcXDelta, arcYDelta, lineAngleK,
        true
    );
    
    // addSmoothSeparationToPath overwrites workRect, so the left end's bounds are restored and
    // shifted right by the section width for the right end.
    workRect.top = rectTop;
    workRect.bottom = rectBottom;
    workRect.left = rectLeft + progressPointSectionWidth;
    workRect.right = rectRight + progressPointSectionWidth;
    // The right end runs from its upper-left attach point clockwise around the right side to its
    // lower-left one.
    path.arcTo(workRect, 270 - startI, 180 + 2 * startI);
    addSmoothSeparationToPath(
        path,
        progressPointSectionWidth,
        startI,
        startX, centerY,
        arcXDelta, arcYDelta, lineAngleK,
        false
    );
    
    path.close();
    
    canvas.drawPath(path, paint);
  }
  
  private void addSmoothSeparationToPath(
      Path path,
      float progressPointSectionWidth, float startI,
      float startX, float centerY,
      float arcXDelta, float arcYDelta, float lineAngleK,
      boolean isLeft
  ) {
    // An angle of zero makes tan 0 = 0, which the bridge math divides by, so a straight edge is
    // drawn; this is how the track and fill capsules are made.
    if (startI == 0) {
      // Special case when aTan == Infinity
      path.rLineTo((isLeft ? 1 : -1) * progressPointSectionWidth, 0);
    } else {
      // If you ever want to invent some circles and lines stuff like this
      // again, note that OMG!!! it was a SO TRICKY! Every step must be
      // double, triple and quadruple-checked!
      
      float sepBeginX = startX + arcXDelta;
      // The upper bridge starts at the top attach point and the lower one at the bottom;
      // internalSectionLineLen is the horizontal gap between one bridge's two attach points.
      float sepBeginY = centerY - arcYDelta * (isLeft ? 1 : -1);
      float internalSectionLineLen = progressPointSectionWidth - 2 * arcXDelta;
      
      float centerX = sepBeginX + internalSectionLineLen / 2;
      // The bridge circle's center is on the vertical midline, along the end circle's radius
      // through the attach point, so the bridge is tangent to both ends. Its offset is half the
      // gap over tan(angle), above the upper bridge and below the lower one, so the edge curves
      // inward.
      float centerY2 = sepBeginY + internalSectionLineLen / 2 / lineAngleK * (isLeft ? -1 : 1);
      float arcR = (float) Math.sqrt(
          (centerY2 - sepBeginY) * (centerY2 - sepBeginY) +
              (centerX - sepBeginX) * (centerX - sepBeginX)
      );
      
      float arcRectTop = workRect.top = centerY2 - arcR;
      float arcRectBottom = workRect.bottom = centerY2 + arcR;
      workRect.left = centerX - arcR;
      workRect.right = centerX + arcR;
      
      // A bridge circle reaching past the center line would make the upper and lower bridges
      // cross, so each is drawn only up to that line from both sides.
      if ((isLeft && arcRectBottom > centerY) || (!isLeft && arcRectTop < centerY)) {
        // Line is crossing centherY line
        double xx = centerX - Math.sqrt(
            arcR * arcR - (centerY - centerY2) * (centerY - centerY2)
        );
        float anglePart = (float) (
            Math.asin(
                Math.sqrt(
                    (sepBeginX - (float) xx) * (sepBeginX - (float) xx) +
                        (sepBeginY - centerY) * (sepBeginY - centerY)
                ) / 2 / arcR)
        );
        // The chord from the attach point to the crossing equals 2R sin(a/2); anglePart is a/2 in
        // radians, so times 360/π gives a in degrees.
        float angleDeg = (float) (anglePart * 360 / Math.PI);
        
        path.arcTo(workRect, (isLeft ? 90 : 270) + startI, -angleDeg);
        // Skips the gap between the two symmetric crossing points before drawing the mirrored arc.
        path.rMoveTo((internalSectionLineLen - 2 * ((float) xx - sepBeginX)) * (isLeft ? 1 : -1), 0);
        path.arcTo(workRect, (isLeft ? 90 : 270) - startI + angleDeg, -angleDeg);
        
      } else {
        
        // Counterclockwise sweep of 2 startI from one attach point to the other.
        path.arcTo(workRect, (isLeft ? 90 : 270) + startI, -startI * 2);
      }
    }
    
  }
  
  public float getSeparationScaleX() {
    return separationScaleX;
  }
  
  public void setSeparationScaleX(float scaleX) {
    this.separationScaleX = scaleX;
  }
  
  public float getAnimationDuration() {
    return animationDuration;
  }
  
  public void setAnimationDuration(float animationDuration) {
    // Recomputes every period from the duration in seconds; pulsePeriod is 40% of progressPeriod
    // and the track takes two thirds of it. The counters keep their current values.
    this.animationDuration = animationDuration;
    
    progressPeriod = (int) (animationDuration * 1000);
    pulsePeriod = (long) (animationDuration * 400);
    colorFadeInPeriod = progressPeriod;
    referenceBarPeriod = (long) (progressPeriod / NUM_CIRCLES * 2f);
  }
  
  public float getPulseScale() {
    return pulseScale;
  }
  
  public void setPulseScale(float pulseScale) {
    // Also changes the radius on the next frame, since the layout reserves room for the swell.
    this.pulseScale = pulseScale;
  }
  
  private int clamp(int value, int min, int max) {
    if (value < min) return min;
    if (value > max) return max;
    return value;
  }
  
  public interface OnDoneListener {
    /**
     * Called from onDraw on the frame where progressCounter first reaches its end.
     */
    void progressBarDone(ProgressBar progressBar);
  }
}
