package com.sdk.defigard.demoapp.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for downsampling ECG data using Largest Triangle Three Buckets algorithm.
 */
public class DownsamplingUtil {
    private static final String TAG = "DownsamplingUtil";

    /**
     * Downsample ECG data using Largest Triangle Three Buckets algorithm
     * 
     * @param data The input data points (x, y)
     * @param threshold The desired number of data points after downsampling
     * @return A list of downsampled data points
     */
    public static List<Pair<Integer, Integer>> downsample(List<Pair<Integer, Integer>> data, int threshold) {
        // The x value of each pair is used as a coordinate in the area formula, so x values should
        // be ordered the same way as the list.
        int dataLength = data.size();
        
        // Early return cases
        if (threshold >= dataLength || threshold == 0 || dataLength <= 2) {
            // Returns the input list itself, not a copy, when there is nothing to reduce. A
            // threshold of 1 or 2 skips the bucket loop, so only the first and last points come
            // back.
            return data;
        }

        List<Pair<Integer, Integer>> sampled = new ArrayList<>(threshold);
        
        // Calculate bucket size (excluding first and last points)
        double bucketSize = (double)(dataLength - 2) / (threshold - 2);
        
        // Always add the first point
        sampled.add(data.get(0));
        
        // Pointer to the point a with largest triangle area
        int a = 0;
        
        // For each bucket (excluding first and last points)
        for (int i = 0; i < threshold - 2; i++) {
            // Calculate point average for next bucket
            double avgX = 0.0;
            double avgY = 0.0;
            
            // Calculate average for next bucket
            int avgRangeStart = (int)(Math.floor((i + 1) * bucketSize) + 1);
            // This is the range of the following bucket, end exclusive. With a bucket size of 10
            // and i = 0 it is indices 11 to 20. It is clamped so the last bucket stops at the
            // final point.
            int avgRangeEnd = (int)(Math.floor((i + 2) * bucketSize) + 1);
            avgRangeEnd = avgRangeEnd < dataLength ? avgRangeEnd : dataLength;
            
            int avgRangeLength = avgRangeEnd - avgRangeStart;
            
            for (; avgRangeStart < avgRangeEnd; avgRangeStart++) {
                avgX += data.get(avgRangeStart).first;
                avgY += data.get(avgRangeStart).second;
            }
            
            avgX /= avgRangeLength;
            avgY /= avgRangeLength;
            
            // Get the range for this bucket
            int rangeOffs = (int)(Math.floor((i + 0) * bucketSize) + 1);
            int rangeTo = (int)(Math.floor((i + 1) * bucketSize) + 1);
            
            // Point a
            Pair<Integer, Integer> pointA = data.get(a);
            double pointAX = pointA.first;
            double pointAY = pointA.second;
            
            double maxArea = -1;
            Pair<Integer, Integer> maxAreaPoint = null;
            
            // Find point with largest triangle area in current bucket
            for (; rangeOffs < rangeTo; rangeOffs++) {
                // Calculate triangle area over three buckets
                Pair<Integer, Integer> pointB = data.get(rangeOffs);
                // The cross product gives twice the triangle area. Only the comparison between
                // points matters, not the absolute value.
                double area = Math.abs((pointAX - avgX) * (pointB.second - pointAY) -
                              (pointAX - pointB.first) * (avgY - pointAY)) * 0.5;
                
                if (area > maxArea) {
                    maxArea = area;
                    maxAreaPoint = pointB;
                    // The winning index becomes the anchor for the next bucket, so each choice
                    // depends on the previous one.
                    a = rangeOffs; // Store this point as the new point a
                }
            }
            
            // This is null only if the current bucket range is empty.
            if (maxAreaPoint != null) {
                sampled.add(maxAreaPoint);
            }
        }
        
        // Always add the last point
        sampled.add(data.get(dataLength - 1));
        
        return sampled;
    }
    
    /**
     * Convert an ECG data array to x,y points and apply downsampling
     * 
     * @param samples The array of sample values
     * @param threshold The target number of points after downsampling
     * @return A string representation of the downsampled data for GraphView
     */
    public static String downsampleToString(int[] samples, int threshold) {
        // Convert to x,y format (index, value)
        List<Pair<Integer, Integer>> data = new ArrayList<>();
        // The x value is the sample index.
        for (int i = 0; i < samples.length; i++) {
            data.add(new Pair<>(i, samples[i]));
        }
        
        // Apply downsampling
        List<Pair<Integer, Integer>> downsampled = downsample(data, threshold);

        // Convert back to comma-separated string of just the y values
        StringBuilder result = new StringBuilder();
        // Only the y values are written, so the chosen points' original spacing is lost. An empty
        // sample array gives an empty string.
        for (int i = 0; i < downsampled.size(); i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(downsampled.get(i).second);
        }
        
        return result.toString();
    }
    
    /**
     * Convert a list of integers to a comma-separated string
     * 
     * @param values The list of integer values
     * @return A comma-separated string of the values
     */
    public static String toCommaSeparated(List<Integer> values) {
        StringBuilder sb = new StringBuilder();
        // An empty list gives an empty string.
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }
}
