/*
 * Dense matrix helpers on double[][] arrays indexed row then column. invertNxN checks that the
 * input is square, sends 3x3 input to a closed-form cofactor inverse and solves every other size
 * by Gauss-Jordan elimination with partial pivoting; both paths return null when the matrix is
 * numerically singular. The Into variants write into a caller-supplied array of the output's size,
 * so storage can be reused across calls.
 */
package com.valvivik.imu;

import java.util.Arrays;

public final class MatrixUtils {
    public static final double[][] identityMatrix(int n) {
        double[][] m = new double[n][n];
        int i = 0;
        while (i < n) {
            int j = 0;
            while (j < n) {
                m[i][j] = i == j ? 1.0d : 0.0d;
                j++;
            }
            i++;
        }
        return m;
    }

    /**
     * Inverts via the adjugate: each entry is the cofactor of the transposed position divided by
     * the determinant. For 2·I, det is 8, cof00 is 4 and invDet is 0.125, so the diagonal becomes
     * 0.5.
     */
    private static final double[][] invert3x3(double[][] m) {
        double m0 = m[0][0];
        double m1 = m[0][1];
        double m2 = m[0][2];
        double m3 = m[1][0];
        double m4 = m[1][1];
        double m5 = m[1][2];
        double m6 = m[2][0];
        double m7 = m[2][1];
        double m8 = m[2][2];
        double cof00 = (m4 * m8) - (m5 * m7);
        double cof01 = (m5 * m6) - (m3 * m8);
        double cof02 = (m3 * m7) - (m4 * m6);
        double det = (m0 * cof00) + (m1 * cof01) + (m2 * cof02);
        // A determinant below 1e-15 in magnitude counts as singular and yields null instead of a
        // division.
        if (Math.abs(det) < 1.0E-15d) {
            return null;
        }
        double invDet = 1.0d / det;
        return new double[][]{new double[]{cof00 * invDet, ((m2 * m7) - (m1 * m8)) * invDet, ((m1 * m5) - (m2 * m4)) * invDet}, new double[]{cof01 * invDet, ((m0 * m8) - (m2 * m6)) * invDet, ((m2 * m3) - (m0 * m5)) * invDet}, new double[]{cof02 * invDet, ((m6 * m1) - (m0 * m7)) * invDet, ((m0 * m4) - (m1 * m3)) * invDet}};
    }

    /**
     * Throws IllegalArgumentException unless every row's length equals the row count; otherwise
     * returns a new array without changing M, or null if M is singular.
     */
    public static final double[][] invertNxN(double[][] M) {
        int n = M.length;
        for (double[] row : M) {
            if (row.length != n) {
                throw new IllegalArgumentException("invertNxN: matrix must be square");
            }
        }
        if (n == 3) {
            return invert3x3(M);
        }
        // Augmented matrix [M | I] for Gauss-Jordan elimination
        double[][] aug = new double[n][];
        for (int r = 0; r < n; r++) {
            double[] augRow = new double[2 * n];
            for (int c = 0; c < 2 * n; c++) {
                augRow[c] = c < n ? M[r][c] : (c - n == r ? 1.0d : 0.0d);
            }
            aug[r] = augRow;
        }
        // Each pass turns column col into a unit column, so after the last pass the left half is
        // the identity and the right half holds the inverse.
        for (int col = 0; col < n; col++) {
            // Partial pivoting picks the row at or below col with the largest magnitude in this
            // column, so a column such as [0, 3] leads to a row swap instead of a division by
            // zero.
            int maxRow = col;
            double maxVal = Math.abs(aug[col][col]);
            for (int r = col + 1; r < n; r++) {
                double value = Math.abs(aug[r][col]);
                if (value > maxVal) {
                    maxVal = value;
                    maxRow = r;
                }
            }
            if (maxVal < 1.0E-15d) {
                return null;
            }
            if (maxRow != col) {
                double[] tmp = aug[col];
                aug[col] = aug[maxRow];
                aug[maxRow] = tmp;
            }
            double pivot = aug[col][col];
            for (int c = 0; c < 2 * n; c++) {
                aug[col][c] = aug[col][c] / pivot;
            }
            // Clears this column in the rows above the pivot as well as below it.
            for (int r = 0; r < n; r++) {
                if (r != col) {
                    double factor = aug[r][col];
                    for (int c = 0; c < 2 * n; c++) {
                        aug[r][c] = aug[r][c] - (aug[col][c] * factor);
                    }
                }
            }
        }
        // The inverse sits in columns n to 2n-1 of the augmented rows.
        double[][] result = new double[n][];
        for (int r = 0; r < n; r++) {
            double[] resultRow = new double[n];
            for (int c = 0; c < n; c++) {
                resultRow[c] = aug[r][c + n];
            }
            result[r] = resultRow;
        }
        return result;
    }

    /**
     * A's column count is taken from its first row and must equal B's row count, or
     * IllegalArgumentException is thrown; both matrices need at least one row. A 2x3 times a 3x4
     * gives a new 2x4.
     */
    public static final double[][] matMul(double[][] A, double[][] B) {
        int rowsA = A.length;
        int colsA = A[0].length;
        int colsB = B[0].length;
        if (B.length != colsA) {
            throw new IllegalArgumentException("matMul: A cols (" + A[0].length + ") != B rows (" + B.length + ")");
        }
        double[][] product = new double[rowsA][];
        for (int i = 0; i < rowsA; i++) {
            product[i] = new double[colsB];
        }
        for (int r = 0; r < rowsA; r++) {
            for (int c = 0; c < colsB; c++) {
                double sum = 0.0d;
                for (int k = 0; k < colsA; k++) {
                    sum += A[r][k] * B[k][c];
                }
                product[r][c] = sum;
            }
        }
        return product;
    }

    /**
     * Computes the same product as matMul but without the dimension check; result must be at least
     * rowsA by colsB, must be distinct from A and B, and is overwritten entry by entry.
     */
    public static final void matMulInto(double[][] A, double[][] B, double[][] result) {
        int rowsA = A.length;
        int colsA = A[0].length;
        int colsB = B[0].length;
        for (int r = 0; r < rowsA; r++) {
            for (int c = 0; c < colsB; c++) {
                double sum = 0.0d;
                for (int k = 0; k < colsA; k++) {
                    sum += A[r][k] * B[k][c];
                }
                result[r][c] = sum;
            }
        }
    }

    public static final double[][] transpose(double[][] A) {
        int rows = A.length;
        int cols = A[0].length;
        double[][] t = new double[cols][];
        for (int c = 0; c < cols; c++) {
            double[] row = new double[rows];
            for (int r = 0; r < rows; r++) {
                row[r] = A[r][c];
            }
            t[c] = row;
        }
        return t;
    }

    /**
     * result must be a separate array at least cols by rows.
     */
    public static final void transposeInto(double[][] A, double[][] result) {
        int rows = A.length;
        int cols = A[0].length;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                result[c][r] = A[r][c];
            }
        }
    }

    public static final void zero(double[][] M) {
        for (double[] row : M) {
            Arrays.fill(row, 0.0);
        }
    }

    public static final double[][] zeroMatrix(int rows, int cols) {
        double[][] m = new double[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = new double[cols];
        }
        return m;
    }
}
