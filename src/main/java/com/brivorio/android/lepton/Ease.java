/*
 * Maps an ease name and a progress value t to an eased value. ease() dispatches through one switch
 * to private curve functions, then clamps the result to 0..1. The accepted names are the family
 * bases from getEaseList followed by i, o or io, for in, out or in-out, plus "linear" and "none".
 * The bounce curves share bounceOut, and the back and elastic curves read the shared constants.
 * The class holds no other state.
 */
package com.brivorio.android.lepton;

public final class Ease {

  /**
   * A new array is built on each call. It holds only the family bases, so none of these strings is
   * itself a case in ease(), and "linear" and "none" are not listed.
   */
  public static final String[] getEaseList() {

    String[] easeList = new String[]{
        "quad",
        "cubic",
        "quart",
        "quint",
        "sine",
        "expo",
        "circ",
        "back",
        "elastic",
        "bounce"
    };

    return(easeList);
  }

  /**
   * c1 and c3 feed the in and out back curves, and c3 equals c1 + 1. c2 is used only by in-out
   * back, c4 by in and out elastic, and c5 by in-out elastic.
   */
  static final float c1 = 1.70158f;
  static final float c2 = 2.5949094f;
  static final float c3 = 2.70158f;
  static final float c4 = 2.0943952f;
  static final float c5 = 1.3962634f;

  /**
   * The two halves meet at x = 0.5. The first gives 2 * 0.25 = 0.5 and the second gives 1 - 1^2 /
   * 2 = 0.5.
   */
  private static float easeInOutQuad(float x) {
    return x < 0.5 ? 2 * x * x : (float) (1 - Math.pow(-2 * x + 2, 2) / 2);
  }

  private static float easeOutCubic(float x) {
    return (float) (1 - Math.pow(1 - x, 3));
  }

  public static float easeInOutCubic(float x) {
    return x < 0.5 ? 4 * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 3) / 2);
  }

  private static float easeOutQuart(float x) {
    return (float) (1 - Math.pow(1 - x, 4));
  }

  private static float easeInOutQuart(float x) {
    return x < 0.5 ? 8 * x * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 4) / 2);
  }

  private static float easeOutQuint(float x) {
    return (float) (1 - Math.pow(1 - x, 5));
  }

  private static float easeInOutQuint(float x) {
    return x < 0.5 ? 16 * x * x * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 5) / 2);
  }

  private static float easeInSine(float x) {
    return (float) (1 - Math.cos((x * Math.PI) / 2));
  }

  private static float easeOutSine(float x) {
    return (float) Math.sin((x * Math.PI) / 2);
  }

  private static float easeInOutSine(float x) {
    return (float) (-(Math.cos(Math.PI * x) - 1) / 2);
  }

  /**
   * The explicit zero is needed because the formula alone gives 2^-10, about 0.000977, at x = 0.
   */
  private static float easeInExpo(float x) {
    return x == 0 ? 0 : (float) Math.pow(2, 10 * x - 10);
  }

  /**
   * Likewise, without the x == 1 test the curve would end at 1 - 2^-10 instead of exactly 1.
   */
  private static float easeOutExpo(float x) {
    return x == 1 ? 1 : (float) (1 - Math.pow(2, -10 * x));
  }

  private static float easeInOutExpo(float x) {
    return x == 0
        ? 0
        : x == 1
        ? 1
        : (float) ((x < 0.5 ? Math.pow(2, 20 * x - 10) : 2 - Math.pow(2, -20 * x + 10)) / 2);
  }

  /**
   * For x outside 0..1 the square root argument is negative and the result is NaN. NaN fails both
   * clamp tests in ease(), so it is returned unchanged.
   */
  private static float easeInCirc(float x) {
    return (float) (1 - Math.sqrt(1 - Math.pow(x, 2)));
  }

  private static float easeOutCirc(float x) {
    return (float) Math.sqrt(1 - Math.pow(x - 1, 2));
  }

  private static float easeInOutCirc(float x) {
    return x < 0.5
        ? (float) ((1 - Math.sqrt(1 - Math.pow(2 * x, 2))) / 2)
        : (float) ((Math.sqrt(1 - Math.pow(-2 * x + 2, 2)) + 1) / 2);
  }

  /**
   * Traced at x = 0: -c3 + 1 + c1 = 0. At x = 0.8 it gives about 1.0465, which ease() clamps to 1.
   */
  private static float easeOutBack(float x) {
    return (float) (c3 * Math.pow(x - 1, 3) + 1 + c1 * Math.pow(x - 1, 2));
  }

  private static float easeInOutBack(float x) {
    return (float) (x < 0.5
        ? (Math.pow(2 * x, 2) * ((c2 + 1) * 2 * x - c2)) / 2
        : (Math.pow(2 * x - 2, 2) * ((c2 + 1) * (x * 2 - 2) + c2) + 2) / 2);
  }

  private static float easeInElastic(float x) {
    return (float) (x == 0
        ? 0
        : x == 1 ? 1 : -Math.pow(2, 10 * x - 10) * Math.sin((10 * x - 10.75) * c4));
  }

  private static float easeOutElastic(float x) {
    return (float) (x == 0
        ? 0
        : x == 1 ?
        1 : Math.pow(2, -10 * x) * Math.sin((10 * x - 0.75) * c4) + 1);
  }

  private static float easeInOutElastic(float x) {
    return (float) (x == 0
        ? 0
        : x == 1
        ? 1
        : x < 0.5
        ? -(Math.pow(2, 20 * x - 10) * Math.sin((20 * x - 11.125) * c5)) / 2
        : (Math.pow(2, -20 * x + 10) * Math.sin((20 * x - 11.125) * c5)) / 2 + 1);
  }

  private static float easeInBounce(float x) {
    return 1 - bounceOut(1 - x);
  }

  private static float easeOutBounce(float x) {
    return bounceOut(x);
  }

  /**
   * At x = 0.5 the second branch gives (1 + bounceOut(0)) / 2 = 0.5, matching the first half's
   * limit.
   */
  private static float easeInOutBounce(float x) {
    return (x < 0.5
        ? (1 - bounceOut(1 - 2 * x)) / 2
        : (1 + bounceOut(2 * x - 1)) / 2);
  }

  /**
   * For a name that matches no case, f stays t and is still clamped, so "foo" with t = 1.3 returns
   * 1. A null name throws NullPointerException from the String switch.
   */
  public static float ease(String easeName, float t) {
    float f = t;
    switch (easeName) {
      case "linear":
      // t is returned even outside 0..1.
      case "none":
        // No easing and no clamping
        return t;
      case "quadi": //easeInQuad
        f = easeInQuad(t);
        break;
      case "quado": //easeOutQuad
        f = easeOutQuad(t);
        break;
      case "quadio": //easeInOutQuad
        f = easeInOutQuad(t);
        break;
      case "cubici":
        f = easeInCubic(t);
        break;
      case "cubico": //easeOutCubic
        f = easeOutCubic(t);
        break;
      case "cubicio": //easeInOutCubic
        f = easeInOutCubic(t);
        break;
      case "quarti": //easeInQuart
        f = easeInQuart(t);
        break;
      case "quarto": //easeOutQuart
        f = easeOutQuart(t);
        break;
      case "quartio": //easeInOutQuart
        f = easeInOutQuart(t);
        break;
      case "quinti": //easeInQuint
        f = easeInQuint(t);
        break;
      case "quinto": //easeOutQuint
        f = easeOutQuint(t);
        break;
      case "quintio": //easeInOutQuint
        f = easeInOutQuint(t);
        break;
      case "sinei": //easeInSine
        f = easeInSine(t);
        break;
      case "sineo": //easeOutSine
        f = easeOutSine(t);
        break;
      case "sineio": //easeInOutSine
        f = easeInOutSine(t);
        break;
      case "expoi": //easeInExpo
        f = easeInExpo(t);
        break;
      case "expoo": //easeOutExpo
        f = easeOutExpo(t);
        break;
      case "expoio": //easeInOutExpo
        f = easeInOutExpo(t);
        break;
      case "circi": //easeInCirc
        f = easeInCirc(t);
        break;
      case "circo": //easeOutCirc
        f = easeOutCirc(t);
        break;
      case "circio": //easeInOutCirc
        f = easeInOutCirc(t);
        break;
      case "backi": //easeInBack
        f = easeInBack(t);
        break;
      case "backo": //easeOutBack
        f = easeOutBack(t);
        break;
      case "backio": //easeInOutBack
        f = easeInOutBack(t);
        break;
      case "elastici": //easeInElastic
        f = easeInElastic(t);
        break;
      case "elastico": //easeOutElastic
        f = easeOutElastic(t);
        break;
      case "elasticio": //easeInOutElastic
        f = easeInOutElastic(t);
        break;
      case "bouncei": //easeInBounce
        f = easeInBounce(t);
        break;
      case "bounceo": //easeOutBounce
        f = easeOutBounce(t);
        break;
      case "bounceio": //easeInOutBounce
        f = easeInOutBounce(t);
        break;
    }
    // This clamp cuts off the overshoot of the back and elastic curves, so callers never see
    // values below 0 or above 1 except from linear or none.
    if (f < 0) {
      f = 0;
    } else if (f > 1) {
      f = 1;
    }
    return (f);
  }

  /**
   * Four parabolas with n1 = 7.5625 are split at 1/2.75, 2/2.75 and 2.5/2.75, and each piece
   * reaches 1 at its edges. For example, at x = 1 the last piece has f ≈ 0.04545, and 7.5625 * f^2
   * = 0.015625, plus 0.984375 gives 1.
   */
  private static float bounceOut(float x) {
    float n1 = 7.5625f;
    float d1 = 2.75f;
    if (x < (1 / d1)) {
      return n1 * x * x;
    } else if (x < (2 / d1)) {
      float f = x - 1.5f / d1;
      return n1 * f * f + 0.75f;
    } else if (x < (2.5 / d1)) {
      float f = x - 2.25f / d1;
      return n1 * f * f + 0.9375f;
    } else {
      float f = x - 2.625f / d1;
      return n1 * f * f + 0.984375f;
    }
  }

  /**
   * The curve dips below zero first: at x = 0.2 it is about 0.0216 - 0.0681 = -0.0465, which
   * ease() clamps to 0. At x = 1 it returns c3 - c1 = 1.
   */
  private static float easeInBack(float x) {
    return (c3 * x * x * x) - (c1 * x * x);
  }

  private static float easeInCubic(float x) {
    return x * x * x;
  }

  private static float easeInQuad(float x) {
    return x * x;
  }

  private static float easeInQuart(float x) {
    return x * x * x * x;
  }

  private static float easeInQuint(float x) {
    return x * x * x * x * x;
  }

  /**
   * This is the same curve as 1 - (1 - x)^2, computed in float without Math.pow.
   */
  private static float easeOutQuad(float x) {
    return 1.0f - (1.0f - x) * (1.0f - x);
  }
}
