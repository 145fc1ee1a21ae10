/*
 * Appends a curved ribbon of quads from tail to head, both taken as offsets from the origin. The
 * path follows the great-circle arc between their directions while the radius changes linearly.
 * Width lies across both the radial and the tangent directions, and both width and alpha ease in
 * from tail to head. The caller's buffer must have been begun for quads with position, UV and
 * colour; inputs that are degenerate add no vertices.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CosmicTrailGeometry {
	/**
	 * Threshold both for the squared tail-to-head distance and for the smallest radius.
	 */
	private static final float EPSILON = 1.0E-6F;

	private CosmicTrailGeometry() {
	}

	static void addCurvedRibbon(BufferBuilder buffer, Matrix4f matrix, Vector3f tail, Vector3f head,
			float halfWidth, float red, float green, float blue, float alpha) {
		if (new Vector3f(head).sub(tail).lengthSquared() < EPSILON) return;
		float tailRadius = tail.length(), headRadius = head.length();
		if (tailRadius < EPSILON || headRadius < EPSILON) return;
		Vector3f tailDirection = new Vector3f(tail).div(tailRadius);
		Vector3f headDirection = new Vector3f(head).div(headRadius);
		// Clamping keeps rounding error from pushing acos out of range and producing NaN.
		float dot = Math.max(-1, Math.min(1, tailDirection.dot(headDirection)));
		float arcAngle = (float) Math.acos(dot);
		float sinArc = (float) Math.sin(arcAngle);
		// Segment count is 6 plus 12 per radian of arc, kept within 6..18; for example, 0.5 rad
		// gives 12.
		int segments = Math.max(6, Math.min(18, 6 + (int) (arcAngle * 12)));
		Vector3f[] points = new Vector3f[segments + 1];
		Vector3f[] widths = new Vector3f[segments + 1];
		// Spherical interpolation of the direction, linear interpolation of the radius.
		for (int i = 0; i <= segments; i++) {
			float progress = (float) i / segments;
			Vector3f direction;
			// Parallel or opposite directions make sinArc near zero, so slerp would divide by
			// zero; the code falls back to a normalized linear blend.
			if (Math.abs(sinArc) > .0001F) {
				Vector3f point = new Vector3f(tailDirection).mul((float) Math.sin((1 - progress) * arcAngle) / sinArc)
						.fma((float) Math.sin(progress * arcAngle) / sinArc, headDirection);
				direction = point.normalize();
			} else direction = new Vector3f(tailDirection).lerp(headDirection, progress).normalize();
			points[i] = direction.mul(tailRadius + (headRadius - tailRadius) * progress);
		}
		for (int i = 0; i <= segments; i++) {
			// The tangent is a central difference, and the end points use their only neighbour.
			Vector3f before = points[Math.max(0, i - 1)], after = points[Math.min(segments, i + 1)];
			Vector3f tangent = new Vector3f(after).sub(before), radial = new Vector3f(points[i]).normalize();
			Vector3f width = radial.cross(tangent, new Vector3f());
			// A tangent parallel to the radial direction leaves no cross product, so a fixed axis
			// is used instead, with X chosen when the radial is nearly vertical.
			if (width.lengthSquared() < EPSILON) {
				Vector3f axis = Math.abs(radial.y) > .88F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
				width = radial.cross(axis, new Vector3f());
			}
			// Smoothstep widens the ribbon from 34% of halfWidth at the tail to the full halfWidth
			// at the head.
			float progress = (float) i / segments, eased = progress * progress * (3 - 2 * progress);
			widths[i] = width.normalize().mul(halfWidth * (.34F + eased * .66F));
		}
		for (int i = 0; i < segments; i++) {
			float a = (float) i / segments, b = (float) (i + 1) / segments;
			float fadeA = a * a * (3 - 2 * a), fadeB = b * b * (3 - 2 * b);
			Vector3f a0 = new Vector3f(points[i]).sub(widths[i]), a1 = new Vector3f(points[i]).add(widths[i]);
			Vector3f b1 = new Vector3f(points[i + 1]).add(widths[i + 1]), b0 = new Vector3f(points[i + 1]).sub(widths[i + 1]);
			// U runs from 0 to 0.5 along the ribbon, and V is 1 on the minus-width side and 0 on
			// the plus side.
			float u0 = a * .5F, u1 = b * .5F;
			buffer.addVertex(matrix, a0.x, a0.y, a0.z).setUv(u0, 1)
					.setColor(red, green, blue, alpha * fadeA);
			buffer.addVertex(matrix, a1.x, a1.y, a1.z).setUv(u0, 0)
					.setColor(red, green, blue, alpha * fadeA);
			buffer.addVertex(matrix, b1.x, b1.y, b1.z).setUv(u1, 0)
					.setColor(red, green, blue, alpha * fadeB);
			buffer.addVertex(matrix, b0.x, b0.y, b0.z).setUv(u1, 1)
					.setColor(red, green, blue, alpha * fadeB);
		}
	}
}
