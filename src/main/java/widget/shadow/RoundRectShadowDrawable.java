/*
 * Wraps a content drawable and paints a rounded-rectangle shadow around it. The content is inset
 * by the maximum shadow size, one and a half times that on top and bottom. Setters mark the bounds
 * dirty and invalidate; the next draw calls updateBounds, which places the content and has
 * buildShadow make one quarter-ring corner path plus the corner and edge gradients. drawShadow
 * reuses that path at all four corners through canvas transforms, adds straight edge strips, and
 * then the wrapped drawable draws on top. getPadding reports the same insets so a view can leave
 * room for the shadow.
 */
package widget.shadow;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

// 圆角矩形阴影效果
public class RoundRectShadowDrawable extends DrawableWrapper {

  /**
     * 阴影效果由两部分组成
     * cornerShadowPaint绘制4个角的阴影，edgeShadowPaint绘制4个边的阴影
     */
  final Paint cornerShadowPaint;
  /**
   * Copies the corner paint's flags and fill style; anti-aliasing is then turned off for the
   * straight edges.
   */
  final Paint edgeShadowPaint;

  // 内容区域
  final RectF cornerRect;

  // 圆角半径
  float cornerRadius;

  private Path path;
  /**
   * Degrees, applied around the center of cornerRect in drawShadow.
   */
  private float rotation;
  /**
   * When true, the next draw rebuilds the content bounds, path and shaders.
   */
  private boolean dirtyBounds = true;

  /**
   * rawShadowSize is the requested size rounded to an even number and clamped to the maximum;
   * shadowSize below is 1.5 times it and gives the gradient's thickness.
   */
  float rawShadowSize;
  float shadowSize;
  /**
   * Rounded even maximum, used for the content inset and the padding.
   */
  float rawMaxShadowSize;

  private boolean addPaddingForCorners = true;
  private boolean printedShadowClipWarning = false;

  private final int shadowStartColor;
  private final int shadowMidColor;
  private final int shadowEndColor;

  // 用来根据 maxShadowSize 和 CornerRadius 生成安全距离
  static final double COS_45 = Math.cos(Math.toRadians(45));

  public RoundRectShadowDrawable(
          Context context, Drawable content, float radius, float shadowSize, float maxShadowSize) {
    super(content);
    // Shadow colors come from the material library's floating-action-button shadow colors.
    this.shadowStartColor = ContextCompat.getColor(
						context, com.google.android.material.R.color.design_fab_shadow_start_color);
    this.shadowMidColor = ContextCompat.getColor(
						context, com.google.android.material.R.color.design_fab_shadow_mid_color);
    this.shadowEndColor = ContextCompat.getColor(
						context, com.google.android.material.R.color.design_fab_shadow_end_color);
    cornerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    cornerShadowPaint.setStyle(Paint.Style.FILL);
    // Rounded to whole pixels but kept as a float.
    cornerRadius = Math.round(radius);  // 圆角半径
    cornerRect = new RectF();
    edgeShadowPaint = new Paint(cornerShadowPaint);
    edgeShadowPaint.setAntiAlias(false);  // 抗锯齿效果
    setShadowSize(shadowSize, maxShadowSize);
  }

  /**
   * Rounds the value and makes a positive odd result even.
   */
  private static int roundToEven(float value) {
    int i = Math.round(value);
    // For example, 5.4 rounds to 5 and becomes 4, and 6.6 rounds to 7 and becomes 6.
    return i % 2 == 1 ? i - 1 : i;
  }

  //水平安全距离
  public static float calculateHorizontalPadding(
          float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      // With max 8 and radius 10 this gives 8 + 0.293 × 10 ≈ 10.93.
      return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
    } else {
      return maxShadowSize;
    }
  }

  //垂直安全距离
  public static float calculateVerticalPadding(
          float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    // With max 8 and radius 10 this gives 12 + 2.93 ≈ 14.93.
    float shadowOffset = maxShadowSize * 1.5f;
    if (addPaddingForCorners) {
      return (float) (shadowOffset + (1 - COS_45) * cornerRadius);
    } else {
      return shadowOffset;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Rebuilding waits until draw, so several setter calls in a row cause a single rebuild.
    if (dirtyBounds) {
      updateBounds(getBounds());
      dirtyBounds = false;
    }
    // The shadow goes down first so the content draws over it.
    drawShadow(canvas);
    super.draw(canvas);
  }

  public final void setRotation(float rotation) {
    if (this.rotation != rotation) {
      this.rotation = rotation;
      invalidateSelf();
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    // Only flags a rebuild; the wrapped drawable gets its bounds in updateBounds.
    dirtyBounds = true;
  }

  public void setShadowSize(float shadowSize, float maxShadowSize) {
    // Negative input is rejected before rounding.
    if (shadowSize < 0 || maxShadowSize < 0) {
      throw new IllegalArgumentException("invalid shadow size");
    }
    shadowSize = roundToEven(shadowSize);
    maxShadowSize = roundToEven(maxShadowSize);
    // A shadow of 10 with a maximum of 8 becomes 8.
    if (shadowSize > maxShadowSize) {
      shadowSize = maxShadowSize;
      if (!printedShadowClipWarning){
        printedShadowClipWarning = true;
      }
    }
    // The comparison uses the rounded values, so 4.2 and 4.4 both count as 4 and cause no rebuild.
    if (rawShadowSize == shadowSize && rawMaxShadowSize == maxShadowSize) {
      return;
    }
    rawShadowSize = shadowSize;
    rawMaxShadowSize = maxShadowSize;
    // For example, a raw size of 4 gives a shadow radius of 6.
    this.shadowSize = Math.round(shadowSize * 1.5f);  // 阴影半径
    dirtyBounds = true;
    invalidateSelf();
  }

  public void setAddPaddingForCorners(boolean addPaddingForCorners) {
    // Only getPadding reads this flag, so no bounds rebuild is needed.
    this.addPaddingForCorners = addPaddingForCorners;
    invalidateSelf();
  }

  @Override
  public void setAlpha(int alpha) {
    super.setAlpha(alpha);
    cornerShadowPaint.setAlpha(alpha);
    edgeShadowPaint.setAlpha(alpha);
  }

  // 更新 cornerRect 和 getWrappedDrawable()
  private void updateBounds(Rect bounds) {
    // With bounds 0,0,100,100 and a maximum of 8, cornerRect becomes 8,12,92,88.
    float verticalOffset = rawMaxShadowSize * 1.5f;
    cornerRect.set(bounds.left + rawMaxShadowSize, bounds.top + verticalOffset,
            bounds.right - rawMaxShadowSize, bounds.bottom - verticalOffset);
    Drawable contentDrawable = getWrappedDrawable();
    // The insets are even whole numbers, so the int casts lose nothing.
    contentDrawable.setBounds((int) cornerRect.left, (int) cornerRect.top, (int) cornerRect.right, (int) cornerRect.bottom);
    buildShadow();  //生成阴影效果(边界)
  }

  //生成边界
  private void buildShadow() {

    final float offset = cornerRadius;
    //圆角边界
    final RectF innerBounds = new RectF(-offset, -offset, offset, offset);
    final RectF outerBounds = new RectF(innerBounds);
    // With radius 10 and shadow 6, the outer arc has radius 16.
    outerBounds.inset(-shadowSize, -shadowSize);

    // The path object is reused; reset clears the previous corner.
    if (path == null) {
      path = new Path();
    } else {
      path.reset();
    }
    path.setFillType(Path.FillType.EVEN_ODD);
    // The outline runs out along the x axis, clockwise over the outer arc, back over the inner arc
    // and closes, which gives the top-left quarter ring.
    path.moveTo(-cornerRadius, 0);
    path.rLineTo(-shadowSize, 0);
    // outer arc
    path.arcTo(outerBounds, 180f, 90, false);
    // inner arc
    path.arcTo(innerBounds, 270f, -90, false);
    path.close();
    float shadowRadius = -outerBounds.top;
    // shadowRadius is radius plus shadow size, so it is zero only when both are zero; then no
    // corner shader is set.
    if (shadowRadius > 0f) {
      // This puts the gradient start on the inner arc: radius 10 and shadowRadius 16 give 0.625,
      // with the mid color at 0.8125 and transparent inside the circle.
      float startRatio = offset / shadowRadius;
      // 创建角阴影
      cornerShadowPaint.setShader(new RadialGradient(0, 0, shadowRadius,
              new int[]{0, shadowStartColor, shadowMidColor, shadowEndColor},
              new float[]{0f, startRatio, (1 - startRatio) / 2 + startRatio, 1f}, Shader.TileMode.CLAMP));
    }

    // 创建边阴影
    edgeShadowPaint.setShader(new LinearGradient(0, innerBounds.top, 0, outerBounds.top,
            new int[]{shadowStartColor, shadowMidColor, shadowEndColor},
            new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
    edgeShadowPaint.setAntiAlias(false);
  }

  //根据 rotation, cornerRadius（圆角矩形半径） 等参数来重新计算边界，并进行绘制阴影效果
  private void drawShadow(Canvas canvas) {

    // Edge strips use the same band as the corner, from -r-s to -r in local coordinates.
    final float edgeShadowTop = -cornerRadius - shadowSize;  // 边
    final float inset = cornerRadius;
    // Edges are drawn only when a straight length remains after both corner radii are removed.
    final boolean drawHorizontalEdges = cornerRect.width() - 2 * inset > 0;  //绘制横向边
    final boolean drawVerticalEdges = cornerRect.height() - 2 * inset > 0;  //绘制竖向边

    // 角阴影的缩放比例：上方、下方和横向各不相同
    float horizontalShadowScale = cornerRadius / (rawShadowSize - 0.5f * rawShadowSize + cornerRadius);
    // For r 10 and raw 4, the horizontal scale is 10/12, the top scale 10/13 and the bottom scale 1.
    // The bottom scale is always 1 when r is nonzero.
    float topShadowScale = cornerRadius / (rawShadowSize - 0.25f * rawShadowSize + cornerRadius);
    float bottomShadowScale = cornerRadius / (rawShadowSize - 1.0f * rawShadowSize + cornerRadius);
    // Draw top left corner
    RectF bounds = cornerRect;
    // The outer save holds the rotation, so restoreToCount(count) at the end undoes every
    // transform.
    int count = canvas.save();
    canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
    int saveCount = canvas.save();

    // Moves the origin to the center of the top-left corner arc.
    canvas.translate(bounds.left + cornerRadius, bounds.top + cornerRadius);
    canvas.scale(horizontalShadowScale, topShadowScale);
    canvas.drawPath(path, cornerShadowPaint);

    if (drawHorizontalEdges) {
      // Undoes the horizontal squeeze so the strip spans the full straight top edge, while keeping
      // the top's vertical scale.
      canvas.scale(1/horizontalShadowScale,1f);
      canvas.drawRect(0, edgeShadowTop,
              cornerRect.width()-2*cornerRadius , -cornerRadius, edgeShadowPaint);
    }
    canvas.restoreToCount(saveCount);

    // Draw bottom right corner
    saveCount = canvas.save();  //记录当前状态，"存储"
    canvas.translate(bounds.right - cornerRadius, bounds.bottom - cornerRadius);  //变换坐标系
    canvas.scale(horizontalShadowScale, bottomShadowScale);
    // Turning by 180 degrees maps the top-left ring onto the bottom-right corner; the strip then
    // runs leftward along the bottom.
    canvas.rotate(180f);  //变换坐标系
    canvas.drawPath(path, cornerShadowPaint);
    if (drawHorizontalEdges) {
      canvas.scale(1.0f / horizontalShadowScale,1);
      canvas.drawRect(0, edgeShadowTop,
              cornerRect.width() - 2 * (cornerRadius), -cornerRadius + shadowSize, edgeShadowPaint);  //绘制边阴影效果
    }
    canvas.restoreToCount(saveCount);  // 恢复

    // Draw bottom left corner
    saveCount = canvas.save();
    canvas.translate(bounds.left + cornerRadius, bounds.bottom - cornerRadius);
    canvas.scale(horizontalShadowScale, bottomShadowScale);
    // Turning by 270 degrees places the ring at the bottom-left; the strip then runs up the left
    // side.
    canvas.rotate(270f);
    canvas.drawPath(path, cornerShadowPaint);
    if (drawVerticalEdges) {
      canvas.scale(1 / bottomShadowScale,1.0f);
      canvas.drawRect(0, edgeShadowTop,
              cornerRect.height() - 2 * cornerRadius, -cornerRadius, edgeShadowPaint);
    }
    canvas.restoreToCount(saveCount);

    // Draw top right corner
    saveCount = canvas.save();
    canvas.translate(bounds.right - cornerRadius, bounds.top + cornerRadius);
    canvas.scale(horizontalShadowScale, topShadowScale);
    // Turning by 90 degrees places the ring at the top-right; the strip then runs down the right
    // side.
    canvas.rotate(90f);
    canvas.drawPath(path, cornerShadowPaint);
    if (drawVerticalEdges) {
      canvas.scale(1.0f / topShadowScale,1.0f);
      canvas.drawRect(0, edgeShadowTop,
              cornerRect.height() - 2 * cornerRadius, -cornerRadius, edgeShadowPaint);
    }
    canvas.restoreToCount(saveCount);

    canvas.restoreToCount(count);
  }

  @Override
  public boolean getPadding(Rect padding) {
    // Rounding up keeps fractional padding from clipping the shadow: 14.93 becomes 15.
    final int vOffset = (int) Math.ceil(calculateVerticalPadding(
            rawMaxShadowSize, cornerRadius, addPaddingForCorners));
    final int hOffset = (int) Math.ceil(calculateHorizontalPadding(
            rawMaxShadowSize, cornerRadius, addPaddingForCorners));
    padding.set(hOffset, vOffset, hOffset, vOffset);
    return true;
  }

  @Override
  public int getOpacity() {
    // Translucent because the shadow gradients fade to transparent.
    return PixelFormat.TRANSLUCENT;
  }

  public void setCornerRadius(float radius) {
    // Marks the bounds dirty so the path and shaders are rebuilt for the new radius at the next
    // draw.
    cornerRadius = Math.round(radius);
    dirtyBounds = true;
    invalidateSelf();
  }

  // 当前阴影高度
  public float getShadowSize() {
    // Returns the rounded, clamped size, not the 1.5-times radius used for drawing.
    return rawShadowSize;
  }



}
