/*
 * Estimates roll, pitch and yaw, gyro and accelerometer biases, and north-east-down velocity with
 * an extended Kalman filter over the 12-element state x and its covariance P. predict integrates
 * bias-corrected gyro rates and rotated specific force, then propagates P; updateAccel corrects
 * roll and pitch against gravity, updateGps corrects horizontal velocity from GPS speed and, above
 * 5 km/h, course, and applyZupt pulls velocity to zero and gyro bias toward the current reading.
 * Every correction ends the same way: wrap angles, clamp biases, Joseph-form update of P, then
 * clampPDiagonals. GPS speed stored by updateGps sets the stationary/dynamic noise blend used by
 * the next predict, and all methods share one set of scratch matrices.
 */
package com.valvivik.imu;

import kotlin.ranges.RangesKt;

import java.util.Arrays;

/**
 * Error-state layout: roll, pitch, yaw (0..2), gyro bias (3..5),
 * accel bias (6..8), NED velocity (9..11).
 */
public final class ExtendedKalmanFilter15 {

   /**
    * Units follow from the conversions below: angles in radians, gyro bias in rad/s, accel bias
    * and gravity in m/s², velocity in m/s.
    */
   public static final int N = 12;

   /**
    * Accelerometer inputs arrive in g and are multiplied by G. G is also subtracted from the down
    * axis in predict and defines the expected gravity vector in updateAccel.
    */
   private final double G = 9.81;
   private final double DEG_TO_RAD = 0.017453292519943295;
   private final double RAD_TO_DEG = 57.29577951308232;

   /**
    * Stationary tuning, used at blend factor 0. The q values are process noise per second, scaled
    * by dt in predict; the r value is a standard deviation that updateAccel squares, so 5.0 gives
    * variance 25.
    */
   private final double qOrientationStationary = 0.001;
   private final double qGyroBiasStationary    = 1e-4;
   private final double qAccelBiasStationary   = 1e-5;
   private final double rAccelStationary       = 5.0;

   /**
    * Dynamic tuning, used at blend factor 1 (last GPS speed at least 5 m/s). The large accel noise
    * makes gravity corrections weak while moving.
    */
   private final double qOrientationDynamic = 0.012;
   private final double qGyroBiasDynamic    = 1e-8;
   private final double qAccelBiasDynamic   = 1e-8;
   private final double rAccelDynamic       = 90.0;

   /**
    * Velocity process noise is not blended; at dt = 0.01 it adds 100 to each velocity variance per
    * predict.
    */
   private final double qVelocity = 10000.0;

   /**
    * Standard deviations for the zero-velocity update, squared into R, giving 1e-4 per row.
    */
   private final double rZupt    = 0.01;
   private final double rZuptVel = 0.01;

   /**
    * Bounds that clampPDiagonals forces on every diagonal entry of P.
    */
   public static final double P_MIN = 1e-12;
   public static final double P_MAX = 1e6;
   /**
    * Symmetric limits for the bias states: accel bias in m/s², gyro bias in rad/s.
    */
   public static final double ACCEL_BIAS_MAX = 0.5;
   public static final double GYRO_BIAS_MAX  = 0.1;

   /**
    * Speed thresholds in m/s for computeSpeedBlendFactor; updateGps compares SPEED_DYNAMIC against
    * km/h when deciding whether to fuse heading.
    */
   private static final double SPEED_STATIONARY = 0.5;
   private static final double SPEED_DYNAMIC    = 5.0;

   /**
    * Derived outputs: filteredLean is roll in degrees clamped to ±90, leanRate is the roll rate in
    * deg/s from the last predict, and combinedG is the x/y acceleration magnitude in g from the
    * last accel update.
    */
   private double filteredLean;
   private double leanRate;
   private double combinedG;

   /**
    * Noise values actually used; recomputed at the start of every predict from the blend factor.
    */
   private double currentQOrientation;
   private double currentQGyroBias;
   private double currentQAccelBias;
   private double currentRAccel;

   /**
    * GPS bookkeeping: the last speed drives noise blending, the timer detects outages in predict,
    * and the fuse count enables the innovation gate after 10 accepted fixes.
    */
   private double lastGpsSpeedMs;
   private double timeSinceLastGps;
   private int    gpsFuseCount;

   /**
    * Lower bounds on GPS speed and heading standard deviation, so a reported accuracy of 0 cannot
    * make the update absurdly confident.
    */
   private final double R_SPEED_FLOOR;
   private final double R_HEADING_FLOOR;

   /**
    * Chi-square thresholds for the GPS innovation gate, for 1 and 2 measurement rows.
    */
   public static final double CHI2_1DOF_995 = 7.88;
   public static final double CHI2_2DOF_995 = 10.6;
   /**
    * Seconds without an accepted GPS fix after which predict drops the GPS speed and fuse count.
    */
   public static final double GPS_OUTAGE_THRESHOLD_S = 2.0;

   private static final String TAG = "EKF15";

   /**
    * State vector and its covariance; every public update method reads and writes both in place.
    */
   private final double[] x = new double[N];
   private final double[][] P = new double[N][N];

   /**
    * Preallocated work matrices reused on every call; each method overwrites the entries it reads
    * before using them.
    */
   private final double[][] scratchF = new double[N][N];
   private final double[][] scratchQ = new double[N][N];

   private final double[][] scratchFP   = new double[N][N];
   private final double[][] scratchFt   = new double[N][N];
   private final double[][] scratchFPFt = new double[N][N];

   /**
    * Measurement-side buffers have 6 rows, the largest measurement (applyZupt); the accel and GPS
    * updates use only the first 3 or 1..2 rows.
    */
   private final double[][] scratchH  = new double[6][N];
   private final double[][] scratchHP = new double[6][N];
   private final double[][] scratchHt = new double[N][6];
   private final double[][] scratchS  = new double[6][6];

   private final double[][] scratchPHt = new double[N][6];
   private final double[][] scratchK   = new double[N][6];

   private final double[][] scratchKH       = new double[N][N];
   private final double[][] scratchIKH       = new double[N][N];
   private final double[][] scratchIKH_P     = new double[N][N];
   private final double[][] scratchIKHt      = new double[N][N];
   private final double[][] scratchJoseph1   = new double[N][N];
   private final double[][] scratchKR        = new double[N][6];
   private final double[][] scratchKRKt      = new double[N][N];
   private final double[][] scratchKt        = new double[6][N];

   /**
    * Body-to-NED rotation from the current attitude, filled in predict.
    */
   private final double[][] scratchR = new double[3][3];

   /**
    * Partial derivatives of the body-to-NED rotation with respect to each Euler angle, used for
    * the velocity rows of the Jacobian.
    */
   private final double[][] scratchDRdRoll  = new double[3][3];
   private final double[][] scratchDRdPitch = new double[3][3];
   private final double[][] scratchDRdYaw   = new double[3][3];

   /**
    * Starts in stationary tuning with the default covariance and a zero state.
    */
   public ExtendedKalmanFilter15() {
      R_SPEED_FLOOR   = 0.5;
      R_HEADING_FLOOR = 2.0 * DEG_TO_RAD;

      currentQOrientation = qOrientationStationary;
      currentQGyroBias    = qGyroBiasStationary;
      currentQAccelBias   = qAccelBiasStationary;
      currentRAccel       = rAccelStationary;

      resetCovariance();
   }

   /**
    * Sets roll and pitch from one gravity reading in g, assuming the device is not accelerating;
    * yaw, biases and velocity are kept.
    */
   public final void initOrientationFromAccel(double accelX, double accelY, double accelZ) {
      // Bias is subtracted after converting to m/s², so setInitialBiases should run first if
      // biases are known.
      double ax = accelX * G - x[6];
      double ay = accelY * G - x[7];
      double az = accelZ * G - x[8];

      // Pitch is measured against the y/z magnitude so it stays within ±90 degrees; for level
      // input (0, 0, 1) g both angles come out 0.
      double horizontal = Math.sqrt(ay * ay + az * az);

      x[0] = Math.atan2(ay, az);
      // When the y/z magnitude is near 0, x is near vertical and pitch comes out near +-90 degrees.
      // Yaw is never touched here.
      x[1] = Math.atan2(-ax, horizontal);

      // Keeps the lean output consistent with the new roll without waiting for an accel update.
      filteredLean = RangesKt.coerceIn(x[0] * RAD_TO_DEG, -90.0, 90.0);

      // Tightens only roll and pitch variance from the default 1.0, since yaw is still unknown.
      P[0][0] = 0.05;
      P[1][1] = 0.05;
   }

   /**
    * Gyro bias in rad/s and accel bias in m/s², matching the state units; arrays of any length
    * other than 3 are rejected before x is touched.
    */
   public final void setInitialBiases(double[] gyroBias, double[] accelBias) {
      if (gyroBias.length != 3)  throw new IllegalArgumentException("gyroBias must have 3 elements");
      if (accelBias.length != 3) throw new IllegalArgumentException("accelBias must have 3 elements");
      System.arraycopy(gyroBias, 0, x, 3, gyroBias.length);
      System.arraycopy(accelBias, 0, x, 6, accelBias.length);
   }

   /**
    * Zeroes the state and GPS bookkeeping and restores default covariance; the adaptive noise
    * values are left as they were until the next predict recomputes them.
    */
   public final void reset() {
      Arrays.fill(x, 0.0);
      resetCovariance();
      filteredLean       = 0.0;
      leanRate           = 0.0;
      combinedG          = 0.0;
      lastGpsSpeedMs     = 0.0;
      timeSinceLastGps   = 0.0;
      gpsFuseCount       = 0;
   }

   /**
    * Same as reset but keeps the six estimated bias states.
    */
   public final void resetPreservingBiases() {
      // gyro and accel biases, state indices 3..8
      double[] biases = Arrays.copyOfRange(x, 3, 9);
      // reset zeroes x, so the biases must be copied out before this call and written back after.
      reset();
      System.arraycopy(biases, 0, x, 3, biases.length);
   }

   /**
    * Time update: gyro in deg/s, accel in g, dt in seconds. Propagates attitude by Euler-angle
    * kinematics and velocity by the rotated, gravity-compensated specific force, then propagates P
    * with Jacobian F and process noise Q.
    */
   public final void predict(double gx, double gy, double gz,
                              double ax, double ay, double az,
                              double dt) {
      // Uses the GPS speed stored by the most recent updateGps, or 0 after an outage.
      updateAdaptiveParameters();

      // Body rates in rad/s with the estimated gyro bias removed.
      double wx = gx * DEG_TO_RAD - x[3];
      double wy = gy * DEG_TO_RAD - x[4];
      double wz = gz * DEG_TO_RAD - x[5];

      double axCorr = ax * G - x[6];
      double ayCorr = ay * G - x[7];
      double azCorr = az * G - x[8];

      // Roll sine and cosine before integration; the Jacobian below recomputes them after
      // integration.
      double sp = Math.sin(x[0]), cp = Math.cos(x[0]);

      double maxPitchRad = 85.0 * DEG_TO_RAD;
      double hardLimitRad = 89.0 * DEG_TO_RAD;

      // Soft-limit pitch beyond 85 degrees to keep tan/sec away from the singularity
      double absPitch = Math.abs(x[1]);
      // Beyond 85 degrees only half of the excess is kept, e.g. 87 degrees becomes 86, and 95
      // becomes 90 before the hard clamp takes it to 89.
      if (absPitch > maxPitchRad) {
         double sign = x[1] > 0 ? 1.0 : -1.0;
         double excess = Math.abs(x[1]) - maxPitchRad;
         x[1] = sign * (maxPitchRad + excess * 0.5);
      }

      // At most 89 degrees, so cos(pitch) stays non-zero and tan/sec below stay finite.
      x[1] = RangesKt.coerceIn(x[1], -hardLimitRad, hardLimitRad);

      double stN = Math.sin(x[1]), ct = Math.cos(x[1]);
      double tanP = stN / ct;
      double secP = 1.0 / ct;

      // Euler-angle rate equations; the tanP and secP terms grow without bound near ±90 degrees
      // pitch, which the limits above prevent.
      double rollDot  = wx + tanP * (wy * sp + wz * cp);
      double pitchDot = wy * cp - wz * sp;
      double yawDot   = secP * (wy * sp + wz * cp);

      x[0] += rollDot  * dt;
      x[1] += pitchDot * dt;
      x[2] += yawDot   * dt;

      // Keeps each angle in [-π, π] after integration.
      x[0] = wrapAngle(x[0]);
      x[1] = wrapAngle(x[1]);
      x[2] = wrapAngle(x[2]);

      // Built from the updated attitude, so velocity is integrated with the new orientation.
      bodyToNedRotationInto(x[0], x[1], x[2], scratchR);

      double velNdot = (scratchR[0][0]*axCorr + scratchR[0][1]*ayCorr + scratchR[0][2]*azCorr);
      double velEdot = (scratchR[1][0]*axCorr + scratchR[1][1]*ayCorr + scratchR[1][2]*azCorr);
      // Subtracting G removes gravity from the down axis: level and still, with accel (0, 0, 1) g,
      // gives 9.81 − 9.81 = 0.
      double velDdot = (scratchR[2][0]*axCorr + scratchR[2][1]*ayCorr + scratchR[2][2]*azCorr) - G;

      x[9]  += velNdot * dt;
      x[10] += velEdot * dt;
      x[11] += velDdot * dt;

      // Once more than 2 s pass without an accepted fix, blending returns to stationary tuning and
      // the innovation gate is disabled until 10 new fixes are accepted.
      timeSinceLastGps += dt;
      if (timeSinceLastGps > GPS_OUTAGE_THRESHOLD_S) {
         lastGpsSpeedMs = 0.0;
         gpsFuseCount = 0;
      }

      // F starts as identity; only the partial derivatives that differ from it are filled below.
      MatrixUtils.zero(scratchF);
      for (int i = 0; i < N; i++) {
         scratchF[i][i] = 1.0;
      }

      // The Jacobian is evaluated at the propagated attitude
      sp = Math.sin(x[0]);
      cp = Math.cos(x[0]);
      stN = Math.sin(x[1]);
      ct = Math.cos(x[1]);
      tanP = stN / ct;
      secP = 1.0 / ct;

      // Partial derivatives of the attitude rates with respect to roll and pitch, multiplied by dt
      // and added to the identity diagonal.
      scratchF[0][0] += (wy * cp - wz * sp) * tanP * dt;
      scratchF[0][1] += (wz * cp + wy * sp) * secP * secP * dt;

      scratchF[1][0] += (-wy * sp - wz * cp) * dt;

      scratchF[2][0] += (wy * cp - wz * sp) * secP * dt;
      scratchF[2][1] += (wz * cp + wy * sp) * secP * tanP * dt;

      // Attitude versus gyro bias: since the rate is measured minus bias, each term is minus the
      // rate coefficient times dt.
      scratchF[0][3] = -1.0 * dt;
      scratchF[0][4] = -sp * tanP * dt;
      scratchF[0][5] = -cp * tanP * dt;

      scratchF[1][3] = 0.0;
      scratchF[1][4] = -cp * dt;
      scratchF[1][5] = sp * dt;

      scratchF[2][3] = 0.0;
      scratchF[2][4] = -sp * secP * dt;
      scratchF[2][5] = -cp * secP * dt;

      // Evaluated at the propagated attitude, matching scratchR.
      dBodyToNedDRollInto(x[0], x[1], x[2], scratchDRdRoll);
      dBodyToNedDPitchInto(x[0], x[1], x[2], scratchDRdPitch);
      dBodyToNedDYawInto(x[0], x[1], x[2], scratchDRdYaw);

      // Rows 9..11 against columns 0..2: sensitivity of each NED velocity change to each Euler
      // angle, i.e. the rotation derivative applied to the corrected acceleration, times dt.
      scratchF[9][0]  = (scratchDRdRoll[0][0]*axCorr + scratchDRdRoll[0][1]*ayCorr + scratchDRdRoll[0][2]*azCorr) * dt;
      scratchF[9][1]  = (scratchDRdPitch[0][0]*axCorr + scratchDRdPitch[0][1]*ayCorr + scratchDRdPitch[0][2]*azCorr) * dt;
      scratchF[9][2]  = (scratchDRdYaw[0][0]*axCorr + scratchDRdYaw[0][1]*ayCorr + scratchDRdYaw[0][2]*azCorr) * dt;

      scratchF[10][0] = (scratchDRdRoll[1][0]*axCorr + scratchDRdRoll[1][1]*ayCorr + scratchDRdRoll[1][2]*azCorr) * dt;
      scratchF[10][1] = (scratchDRdPitch[1][0]*axCorr + scratchDRdPitch[1][1]*ayCorr + scratchDRdPitch[1][2]*azCorr) * dt;
      scratchF[10][2] = (scratchDRdYaw[1][0]*axCorr + scratchDRdYaw[1][1]*ayCorr + scratchDRdYaw[1][2]*azCorr) * dt;

      scratchF[11][0] = (scratchDRdRoll[2][0]*axCorr + scratchDRdRoll[2][1]*ayCorr + scratchDRdRoll[2][2]*azCorr) * dt;
      scratchF[11][1] = (scratchDRdPitch[2][0]*axCorr + scratchDRdPitch[2][1]*ayCorr + scratchDRdPitch[2][2]*azCorr) * dt;
      scratchF[11][2] = (scratchDRdYaw[2][0]*axCorr + scratchDRdYaw[2][1]*ayCorr + scratchDRdYaw[2][2]*azCorr) * dt;

      // Velocity versus accel bias is minus the rotation times dt, since bias is subtracted before
      // rotating.
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 3; j++) {
            scratchF[9 + i][6 + j] = -scratchR[i][j] * dt;
         }
      }

      // Diagonal process noise: each block's per-second value times dt, with no cross terms.
      MatrixUtils.zero(scratchQ);
      for (int i = 0; i < 3; i++) {
         scratchQ[i][i] = currentQOrientation * dt;
      }
      for (int i = 3; i < 6; i++) {
         scratchQ[i][i] = currentQGyroBias * dt;
      }
      for (int i = 6; i < 9; i++) {
         scratchQ[i][i] = currentQAccelBias * dt;
      }
      for (int i = 9; i < 12; i++) {
         scratchQ[i][i] = qVelocity * dt;
      }

      // P becomes F·P·Fᵀ + Q, computed into scratch buffers and then copied back element by
      // element.
      MatrixUtils.matMulInto(scratchF, P, scratchFP);
      MatrixUtils.transposeInto(scratchF, scratchFt);
      MatrixUtils.matMulInto(scratchFP, scratchFt, scratchFPFt);
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            P[i][j] = scratchFPFt[i][j] + scratchQ[i][j];
         }
      }

      // Bounds the diagonal and off-diagonal entries, and resets P entirely if any entry is NaN or
      // infinite.
      clampPDiagonals();
      // Rate from before the Jacobian step, converted to deg/s.
      leanRate = rollDot * RAD_TO_DEG;
   }

   /**
    * Corrects roll and pitch, and accel bias, by comparing the bias-corrected accelerometer (in g)
    * with gravity rotated into the body frame; yaw has no entry in H, so it changes only through
    * the cross-covariance in P.
    */
   public final void updateAccel(double accelX, double accelY, double accelZ) {
      double axCorr = accelX * G - x[6];
      double ayCorr = accelY * G - x[7];
      double azCorr = accelZ * G - x[8];

      // sp/cp are roll, st/ct are pitch; yaw does not enter the gravity model.
      double sp = Math.sin(x[0]), cp = Math.cos(x[0]);
      double st = Math.sin(x[1]), ct = Math.cos(x[1]);

      // Innovation against the expected gravity vector in the body frame
      double[] z = {
            axCorr - (-G * st),
            ayCorr - ( G * sp * ct),
            azCorr - ( G * cp * ct)
      };

      // All 6 rows are cleared, so rows 3..5 left by an earlier ZUPT are zero even though only
      // rows 0..2 are read here.
      MatrixUtils.zero(scratchH);

      // Derivatives of the expected gravity vector (−G·st, G·sp·ct, G·cp·ct) with respect to roll
      // (column 0) and pitch (column 1).
      scratchH[0][0] = 0.0;
      scratchH[1][0] = G * cp * ct;
      scratchH[2][0] = -G * sp * ct;

      scratchH[0][1] = -G * ct;
      scratchH[1][1] = -G * sp * st;
      scratchH[2][1] = -G * cp * st;

      // Accel bias enters the measurement one-to-one on each axis.
      scratchH[0][6] = 1.0;
      scratchH[1][7] = 1.0;
      scratchH[2][8] = 1.0;

      // currentRAccel is a standard deviation; e.g. halfway between the tunings it is 47.5, giving
      // variance about 2256 per axis.
      double rA = currentRAccel;
      double[][] R = {
            {rA * rA, 0, 0},
            {0, rA * rA, 0},
            {0, 0, rA * rA}
      };

      // Innovation covariance S = H·P·Hᵀ + R, built from the first 3 rows of the scratch buffers.
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchH[i][k] * P[k][j];
            }
            scratchHP[i][j] = s;
         }
      }

      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < N; j++) {
            scratchHt[j][i] = scratchH[i][j];
         }
      }

      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 3; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchHP[i][k] * scratchHt[k][j];
            }
            scratchS[i][j] = s + R[i][j];
         }
      }

      // Copies into an exactly 3×3 array because scratchS is 6×6 and the inversion is handed the
      // whole array it receives.
      double[][] S = new double[3][3];
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 3; j++) {
            S[i][j] = scratchS[i][j];
         }
      }
      // A null result is treated as a singular S: the method returns with x and P untouched.
      double[][] SInv = MatrixUtils.invertNxN(S);
      if (SInv == null) return;

      // Kalman gain K = P·Hᵀ·S⁻¹, stored in the first 3 columns of scratchK.
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < 3; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += P[i][k] * scratchHt[k][j];
            }
            scratchPHt[i][j] = s;
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < 3; j++) {
            double s = 0.0;
            for (int k = 0; k < 3; k++) {
               s += scratchPHt[i][k] * SInv[k][j];
            }
            scratchK[i][j] = s;
         }
      }

      // State correction x += K·z over all 12 states, so velocity and gyro bias can also move
      // through their correlations with the angles.
      for (int i = 0; i < N; i++) {
         x[i] += scratchK[i][0] * z[0] + scratchK[i][1] * z[1] + scratchK[i][2] * z[2];
      }

      x[0] = wrapAngle(x[0]);
      x[1] = wrapAngle(x[1]);
      x[2] = wrapAngle(x[2]);

      // Bias clamps are applied to the state before P is updated, so P does not reflect the clamp.
      clampAccelBias();
      clampGyroBias();
      // Passes the same R used to build S, with m = 3 rows.
      josephUpdate(scratchK, scratchH, R, 3);
      clampPDiagonals();

      // Lean is refreshed from the corrected roll.
      filteredLean = RangesKt.coerceIn(x[0] * RAD_TO_DEG, -90.0, 90.0);
      // Uses the raw g inputs, without bias removal, and only the x and y axes.
      combinedG    = Math.sqrt(accelX * accelX + accelY * accelY);
   }

   /**
    * Speed in m/s, heading in degrees, accuracies as standard deviations in the same units;
    * heading is fused only above 5 km/h.
    */
   public final void updateGps(double gpsSpeedMs,
                                double gpsHeadingDeg,
                                double gpsSpeedAccuracyMs,
                                double gpsHeadingAccuracyDeg,
                                int gpsSatCount) {
      // Fewer than 3 satellites: the fix is ignored completely, including for speed blending and
      // the outage timer.
      if (gpsSatCount < 3) return;

      // Stored before any rejection, so noise blending follows this speed even if the update below
      // is gated or S is singular.
      lastGpsSpeedMs    = gpsSpeedMs;

      // 5 km/h is about 1.39 m/s; below that the course is not fused and the measurement has one
      // row.
      double gpsSpeedKmh = gpsSpeedMs * 3.6;
      boolean fuseHeading = gpsSpeedKmh > SPEED_DYNAMIC;
      int mDim = fuseHeading ? 2 : 1;

      // Row 0 is speed error; row 1, when present, is heading error in radians.
      double[] zGps = new double[mDim];
      MatrixUtils.zero(scratchH);

      // Only horizontal velocity is observed; the down velocity has no entry in H.
      double vn = x[9], ve = x[10];
      double predictedSpeed = Math.sqrt(vn * vn + ve * ve);
      zGps[0] = gpsSpeedMs - predictedSpeed;

      // Speed Jacobian is the unit vector along the velocity; below 0.001 m/s that is undefined,
      // so the yaw direction is used instead.
      if (predictedSpeed > 0.001) {
         scratchH[0][9]  = vn / predictedSpeed;
         scratchH[0][10] = ve / predictedSpeed;
      } else {
         scratchH[0][9] = Math.cos(x[2]);
         scratchH[0][10] = Math.sin(x[2]);
      }

      // Noise standard deviation is the larger of the reported accuracy and 0.5 m/s, e.g. a
      // reported 0.2 becomes 0.5 and variance 0.25.
      double dynamicSpeedNoiseStd = Math.max(gpsSpeedAccuracyMs, R_SPEED_FLOOR);

      double[][] Rgps = new double[mDim][mDim];
      Rgps[0][0] = dynamicSpeedNoiseStd * dynamicSpeedNoiseStd;

      // Course is compared with atan2(ve, vn), the direction of travel from velocity, not the yaw
      // state.
      if (fuseHeading) {
         double gpsHeadingRad = gpsHeadingDeg * DEG_TO_RAD;
         double predictedHeading = Math.atan2(ve, vn);
         // The error is wrapped into [-π, π]: GPS 350° against predicted 10° gives 340°, which
         // becomes −20°.
         double headingErr = gpsHeadingRad - predictedHeading;
         while (headingErr >  Math.PI) headingErr -= 2.0 * Math.PI;
         while (headingErr < -Math.PI) headingErr += 2.0 * Math.PI;
         zGps[1] = headingErr;

         // Course Jacobian is (−ve, vn)/(vn² + ve²); if horizontal speed is near zero the row
         // stays all zero and only R contributes to S.
         double vne2 = vn * vn + ve * ve;
         if (vne2 > 1e-6) {
            scratchH[1][9]  = -ve / vne2;
            scratchH[1][10] = vn  / vne2;
         }
         // Floor of 2 degrees, converted to radians before squaring.
         double dynamicHeadingNoiseStd = Math.max(gpsHeadingAccuracyDeg * DEG_TO_RAD, R_HEADING_FLOOR);
         Rgps[1][1] = dynamicHeadingNoiseStd * dynamicHeadingNoiseStd;
      }

      // S = H·P·Hᵀ + R for mDim rows, as in updateAccel.
      for (int i = 0; i < mDim; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchH[i][k] * P[k][j];
            }
            scratchHP[i][j] = s;
         }
      }
      for (int i = 0; i < mDim; i++) {
         for (int j = 0; j < N; j++) {
            scratchHt[j][i] = scratchH[i][j];
         }
      }
      for (int i = 0; i < mDim; i++) {
         for (int j = 0; j < mDim; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchHP[i][k] * scratchHt[k][j];
            }
            scratchS[i][j] = s + Rgps[i][j];
         }
      }

      // Copied into an exactly mDim×mDim array before inversion; a null inverse aborts with x, P
      // and the fuse count unchanged.
      double[][] S = new double[mDim][mDim];
      for (int i = 0; i < mDim; i++) {
         for (int j = 0; j < mDim; j++) {
            S[i][j] = scratchS[i][j];
         }
      }
      double[][] SInv = MatrixUtils.invertNxN(S);
      if (SInv == null) return;

      // Chi-square innovation gate, only once the filter has settled
      if (gpsFuseCount >= 10) {
         // Normalized innovation squared zᵀS⁻¹z; e.g. one row with z = 3 and S = 1 gives 9 > 7.88
         // and the fix is rejected without touching x or P.
         double nis;
         if (mDim == 1) {
            nis = zGps[0] * SInv[0][0] * zGps[0];
         } else {
            nis = zGps[0] * (SInv[0][0] * zGps[0] + SInv[0][1] * zGps[1])
                  + zGps[1] * (SInv[1][0] * zGps[0] + SInv[1][1] * zGps[1]);
         }
         double threshold = mDim == 1 ? CHI2_1DOF_995 : CHI2_2DOF_995;
         if (nis > threshold) {
            System.err.println("EKF15: GPS innovation gate: NIS=" + nis +
                               " > " + threshold + ", rejecting measurement");
            return;
         }
      }

      // Gain K = P·Hᵀ·S⁻¹ using the first mDim columns of the scratch buffers.
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < mDim; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += P[i][k] * scratchHt[k][j];
            }
            scratchPHt[i][j] = s;
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < mDim; j++) {
            double s = 0.0;
            for (int k = 0; k < mDim; k++) {
               s += scratchPHt[i][k] * SInv[k][j];
            }
            scratchK[i][j] = s;
         }
      }

      // Corrections land mainly on velocity, and on attitude and biases through their covariance
      // with velocity.
      for (int i = 0; i < N; i++) {
         double s = 0.0;
         for (int j = 0; j < mDim; j++) {
            s += scratchK[i][j] * zGps[j];
         }
         x[i] += s;
      }

      x[0] = wrapAngle(x[0]);
      x[1] = wrapAngle(x[1]);
      x[2] = wrapAngle(x[2]);

      clampAccelBias();
      clampGyroBias();

      // Only fixes that reach this point reset the outage timer and count toward enabling the
      // gate.
      timeSinceLastGps = 0.0;
      gpsFuseCount++;
      // Uses Rgps with mDim rows, matching the gain just computed.
      josephUpdate(scratchK, scratchH, Rgps, mDim);
      clampPDiagonals();
   }

   /**
    * Zero-velocity update for when the caller judges the device at rest: the gyro reading in deg/s
    * is treated as pure bias and all three NED velocities as zero.
    */
   public final void applyZupt(double gyroX, double gyroY, double gyroZ) {
      // Rows 0..2 are bias minus measured rate and rows 3..5 are minus the velocity. For example,
      // gyro reading 0.02 rad/s with bias 0 gives z = −0.02, and with H = −1 on that bias the gain
      // moves the bias toward +0.02.
      double[] z = {
            -(gyroX * DEG_TO_RAD - x[3]),
            -(gyroY * DEG_TO_RAD - x[4]),
            -(gyroZ * DEG_TO_RAD - x[5]),
            -x[9],
            -x[10],
            -x[11]
      };

      // Gyro bias enters with −1, matching the sign of the innovation; each velocity enters with
      // +1.
      MatrixUtils.zero(scratchH);
      scratchH[0][3] = -1.0;
      scratchH[1][4] = -1.0;
      scratchH[2][5] = -1.0;
      scratchH[3][9]  = 1.0;
      scratchH[4][10] = 1.0;
      scratchH[5][11] = 1.0;

      // Six uncorrelated rows, each with variance 1e-4.
      double[][] R = new double[6][6];
      for (int i = 0; i < 3; i++) {
         R[i][i] = rZupt * rZupt;
      }
      for (int i = 3; i < 6; i++) {
         R[i][i] = rZuptVel * rZuptVel;
      }

      for (int i = 0; i < 6; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchH[i][k] * P[k][j];
            }
            scratchHP[i][j] = s;
         }
      }
      for (int i = 0; i < 6; i++) {
         for (int j = 0; j < N; j++) {
            scratchHt[j][i] = scratchH[i][j];
         }
      }
      for (int i = 0; i < 6; i++) {
         for (int j = 0; j < 6; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchHP[i][k] * scratchHt[k][j];
            }
            scratchS[i][j] = s + R[i][j];
         }
      }

      // Full 6×6 inversion; a null result leaves x and P unchanged.
      double[][] S = new double[6][6];
      for (int i = 0; i < 6; i++) {
         for (int j = 0; j < 6; j++) {
            S[i][j] = scratchS[i][j];
         }
      }
      double[][] SInv = MatrixUtils.invertNxN(S);
      if (SInv == null) return;

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < 6; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += P[i][k] * scratchHt[k][j];
            }
            scratchPHt[i][j] = s;
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < 6; j++) {
            double s = 0.0;
            for (int k = 0; k < 6; k++) {
               s += scratchPHt[i][k] * SInv[k][j];
            }
            scratchK[i][j] = s;
         }
      }

      // x += K·z over all six innovation rows.
      for (int i = 0; i < N; i++) {
         double s = 0.0;
         for (int j = 0; j < 6; j++) {
            s += scratchK[i][j] * z[j];
         }
         x[i] += s;
      }

      x[0] = wrapAngle(x[0]);
      x[1] = wrapAngle(x[1]);
      x[2] = wrapAngle(x[2]);

      clampAccelBias();
      clampGyroBias();
      josephUpdate(scratchK, scratchH, R, 6);
      clampPDiagonals();
   }

   /**
    * Angle getters return the state directly, so values are in [-π, π] after any update or
    * predict.
    */
   public final double getPitchDeg() { return x[1] * RAD_TO_DEG; }
   public final double getRollDeg()  { return x[0] * RAD_TO_DEG; }
   public final double getYawDeg()   { return x[2] * RAD_TO_DEG; }

   public final double getPitchRad() { return x[1]; }
   public final double getRollRad()  { return x[0]; }
   public final double getYawRad()   { return x[2]; }

   /**
    * Direction of travel from horizontal velocity in degrees in (−180, 180]; below 0.01 m/s it
    * returns 0 rather than an unstable angle.
    */
   public final double getEstimatedHeading() {
      double vn = x[9], ve = x[10];
      double vel = Math.sqrt(vn * vn + ve * ve);
      return vel > 0.01 ? Math.atan2(x[10], x[9]) * RAD_TO_DEG : 0.0;
   }

   public final double getFilteredLean() { return filteredLean; }
   public final double getLeanRate()     { return leanRate; }
   public final double getCombinedG()    { return combinedG; }

   public final double getGyroBiasX()  { return x[3]; }
   public final double getGyroBiasY()  { return x[4]; }
   public final double getGyroBiasZ()  { return x[5]; }
   public final double getAccelBiasX() { return x[6]; }
   public final double getAccelBiasY() { return x[7]; }
   public final double getAccelBiasZ() { return x[8]; }
   public final double getVelocityN()  { return x[9]; }
   public final double getVelocityE()  { return x[10]; }
   public final double getVelocityD()  { return x[11]; }

   /**
    * Diagonal variances, in squared state units.
    */
   public final double getPRoll()       { return P[0][0]; }
   public final double getPPitch()      { return P[1][1]; }
   public final double getPYaw()        { return P[2][2]; }
   public final double getPGyroBiasX()  { return P[3][3]; }
   public final double getPGyroBiasY()  { return P[4][4]; }
   public final double getPGyroBiasZ()  { return P[5][5]; }
   public final double getPAccelBiasX() { return P[6][6]; }
   public final double getPAccelBiasY() { return P[7][7]; }
   public final double getPAccelBiasZ() { return P[8][8]; }
   public final double getPVelN()       { return P[9][9]; }
   public final double getPVelE()       { return P[10][10]; }
   public final double getPVelD()       { return P[11][11]; }

   public final double getAdaptiveQOrientation() { return currentQOrientation; }
   public final double getAdaptiveRAccel()        { return currentRAccel; }
   /**
    * Recomputed from lastGpsSpeedMs at call time, so it can differ from the factor used by the
    * last predict if a GPS update arrived since.
    */
   public final double getAdaptiveBlendFactor()   { return computeSpeedBlendFactor(); }

   // Joseph-form covariance update: P = (I-KH) P (I-KH)^T + K R K^T, symmetrised
   private void josephUpdate(double[][] K, double[][] H,
                              double[][] Rval, int m) {
      // Needs K as N×m, H with m rows and Rval as m×m; only the first m rows or columns of each
      // are read. Writes P in place from the prior P.
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < m; k++) {
               s += K[i][k] * H[k][j];
            }
            scratchKH[i][j] = s;
         }
      }

      // I − K·H, built element by element in scratchIKH.
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            scratchIKH[i][j] = (i == j ? 1.0 : 0.0) - scratchKH[i][j];
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchIKH[i][k] * P[k][j];
            }
            scratchIKH_P[i][j] = s;
         }
      }
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            scratchIKHt[j][i] = scratchIKH[i][j];
         }
      }
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < N; k++) {
               s += scratchIKH_P[i][k] * scratchIKHt[k][j];
            }
            scratchJoseph1[i][j] = s;
         }
      }

      // K·R·Kᵀ, the measurement-noise term that keeps P positive semi-definite even if K is not
      // the optimal gain.
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < m; j++) {
            double s = 0.0;
            for (int k = 0; k < m; k++) {
               s += K[i][k] * Rval[k][j];
            }
            scratchKR[i][j] = s;
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < m; j++) {
            scratchKt[j][i] = K[i][j];
         }
      }

      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            double s = 0.0;
            for (int k = 0; k < m; k++) {
               s += scratchKR[i][k] * scratchKt[k][j];
            }
            scratchKRKt[i][j] = s;
         }
      }

      // Each pair (i, j) and (j, i) gets the average of both sums, so P leaves exactly symmetric.
      for (int i = 0; i < N; i++) {
         for (int j = i; j < N; j++) {
            double v = (scratchJoseph1[i][j] + scratchKRKt[i][j] +
                        scratchJoseph1[j][i] + scratchKRKt[j][i]) * 0.5;
            P[i][j] = v;
            P[j][i] = v;
         }
      }
   }

   /**
    * Java % keeps the sign of the dividend; e.g. 4 rad gives 4, then 4 − 2π ≈ −2.283, and −7 rad
    * gives about −0.717 with no further change.
    */
   private double wrapAngle(double a) {
      double result = a % (2 * Math.PI);
      if (result >  Math.PI) result -= 2 * Math.PI;
      if (result < -Math.PI) result += 2 * Math.PI;
      return result;
   }

   /**
    * Z-Y-X (yaw, pitch, roll) body-to-NED rotation; the third row gives the body-frame gravity
    * direction used in updateAccel.
    */
   private void bodyToNedRotationInto(double roll, double pitch, double yaw,
                                       double[][] out) {
      double sp = Math.sin(roll), cp = Math.cos(roll);
      double st = Math.sin(pitch), ct = Math.cos(pitch);
      double sy = Math.sin(yaw), cy = Math.cos(yaw);

      out[0][0] = cy * ct;
      out[0][1] = cy * st * sp - sy * cp;
      out[0][2] = cy * st * cp + sy * sp;

      out[1][0] = sy * ct;
      out[1][1] = sy * st * sp + cy * cp;
      out[1][2] = sy * st * cp - cy * sp;

      out[2][0] = -st;
      out[2][1] = ct * sp;
      out[2][2] = ct * cp;
   }

   /**
    * Element-wise derivative of the rotation with respect to roll; the first column does not
    * depend on roll, so it is zero.
    */
   private void dBodyToNedDRollInto(double roll, double pitch, double yaw,
                                     double[][] out) {
      double sp = Math.sin(roll), cp = Math.cos(roll);
      double st = Math.sin(pitch), ct = Math.cos(pitch);
      double sy = Math.sin(yaw), cy = Math.cos(yaw);

      out[0][0] = 0.0;
      out[0][1] = cy * st * cp + sy * sp;
      out[0][2] = -cy * st * sp + sy * cp;

      out[1][0] = 0.0;
      out[1][1] = sy * st * cp - cy * sp;
      out[1][2] = -sy * st * sp - cy * cp;

      out[2][0] = 0.0;
      out[2][1] = ct * cp;
      out[2][2] = -ct * sp;
   }

   /**
    * Derivative of the rotation with respect to pitch.
    */
   private void dBodyToNedDPitchInto(double roll, double pitch, double yaw,
                                      double[][] out) {
      double sp = Math.sin(roll), cp = Math.cos(roll);
      double st = Math.sin(pitch), ct = Math.cos(pitch);
      double sy = Math.sin(yaw), cy = Math.cos(yaw);

      out[0][0] = -cy * st;
      out[0][1] = cy * ct * sp;
      out[0][2] = cy * ct * cp;

      out[1][0] = -sy * st;
      out[1][1] = sy * ct * sp;
      out[1][2] = sy * ct * cp;

      out[2][0] = -ct;
      out[2][1] = -st * sp;
      out[2][2] = -st * cp;
   }

   /**
    * Derivative of the rotation with respect to yaw; the down row does not depend on yaw, so it is
    * zero, which keeps down velocity independent of heading in F.
    */
   private void dBodyToNedDYawInto(double roll, double pitch, double yaw,
                                    double[][] out) {
      double sp = Math.sin(roll), cp = Math.cos(roll);
      double st = Math.sin(pitch), ct = Math.cos(pitch);
      double sy = Math.sin(yaw), cy = Math.cos(yaw);

      out[0][0] = -sy * ct;
      out[0][1] = -sy * st * sp - cy * cp;
      out[0][2] = -sy * st * cp + cy * sp;

      out[1][0] = cy * ct;
      out[1][1] = cy * st * sp - sy * cp;
      out[1][2] = cy * st * cp + sy * sp;

      out[2][0] = 0.0;
      out[2][1] = 0.0;
      out[2][2] = 0.0;
   }

   /**
    * Clamps each accel bias to ±0.5 m/s².
    */
   private void clampAccelBias() {
      for (int i = 6; i < 9; i++) {
         x[i] = RangesKt.coerceIn(x[i], -ACCEL_BIAS_MAX, ACCEL_BIAS_MAX);
      }
   }

   /**
    * Clamps each gyro bias to ±0.1 rad/s.
    */
   private void clampGyroBias() {
      for (int i = 3; i < 6; i++) {
         x[i] = RangesKt.coerceIn(x[i], -GYRO_BIAS_MAX, GYRO_BIAS_MAX);
      }
   }

   /**
    * Keeps P bounded: any NaN or infinity triggers a full reset to the default covariance,
    * otherwise diagonals are held in [P_MIN, P_MAX] and off-diagonals are limited by the clamped
    * diagonals.
    */
   private void clampPDiagonals() {
      for (int i = 0; i < N; i++) {
         for (int j = 0; j < N; j++) {
            // Returns straight after the reset, since the default covariance is already diagonal
            // and within bounds.
            if (Double.isInfinite(P[i][j]) || Double.isNaN(P[i][j])) {
               resetCovariance();
               return;
            }
         }
      }
      for (int i = 0; i < N; i++) {
         if (P[i][i] < P_MIN) P[i][i] = P_MIN;
         if (P[i][i] > P_MAX) P[i][i] = P_MAX;
      }
      // Keep each off-diagonal term within the Cauchy-Schwarz bound
      for (int i = 0; i < N; i++) {
         for (int j = i + 1; j < N; j++) {
            // Limit is √(Pii·Pjj); e.g. Pii = 1 and Pjj = 0.04 bound |Pij| to 0.2, and both halves
            // are set together so symmetry is kept.
            double maxOffDiag = Math.sqrt(P[i][i] * P[j][j]);
            if (P[i][j] > maxOffDiag) {
               P[i][j] = P[j][i] = maxOffDiag;
            } else if (P[i][j] < -maxOffDiag) {
               P[i][j] = P[j][i] = -maxOffDiag;
            }
         }
      }
   }

   /**
    * Linear blend between the stationary and dynamic sets; at factor 0.5, qOrientation = 0.001 +
    * 0.011·0.5 = 0.0065 and rAccel = 5 + 85·0.5 = 47.5.
    */
   private void updateAdaptiveParameters() {
      double f = computeSpeedBlendFactor();

      currentQOrientation = qOrientationStationary
            + (qOrientationDynamic - qOrientationStationary) * f;
      currentQGyroBias    = qGyroBiasStationary
            + (qGyroBiasDynamic    - qGyroBiasStationary)    * f;
      currentQAccelBias   = qAccelBiasStationary
            + (qAccelBiasDynamic   - qAccelBiasStationary)   * f;
      currentRAccel       = rAccelStationary
            + (rAccelDynamic       - rAccelStationary)       * f;
   }

   /**
    * 0 at or below 0.5 m/s, 1 at or above 5 m/s, linear in between; e.g. 2.75 m/s gives (2.75 −
    * 0.5)/4.5 = 0.5.
    */
   private double computeSpeedBlendFactor() {
      if (lastGpsSpeedMs <= SPEED_STATIONARY) return 0.0;
      if (lastGpsSpeedMs >= SPEED_DYNAMIC)    return 1.0;
      return (lastGpsSpeedMs - SPEED_STATIONARY) / (SPEED_DYNAMIC - SPEED_STATIONARY);
   }

   /**
    * Diagonal defaults with all cross-covariances zero: angles 1 rad², gyro bias 0.01, accel bias
    * 0.1, north/east velocity 10 and down velocity 1.
    */
   private void resetCovariance() {
      for (int i = 0; i < N; i++) Arrays.fill(P[i], 0.0);
      P[0][0]   = 1.0;
      P[1][1]   = 1.0;
      P[2][2]   = 1.0;
      P[3][3]   = 0.01;
      P[4][4]   = 0.01;
      P[5][5]   = 0.01;
      P[6][6]   = 0.1;
      P[7][7]   = 0.1;
      P[8][8]   = 0.1;
      P[9][9]   = 10.0;
      P[10][10] = 10.0;
      P[11][11] = 1.0;
   }
}
