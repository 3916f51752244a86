/**
 * Heap sort algorithms on array.
 * This class provides static methods where all algorithms work on arrays.
 */
public final class HeapSort
{
    /**
     * Private constructor.
     *
     * Call of this constructor not allowed.
     * This class implements only static methods avoid of function
     * class instantiation. 
     */
    private HeapSort()
    {
    }
    
    /**
     * Sort Array with Heap sort method.
     *
     * @param array Array to sort.
     * @param comparer Comparer for array.
     */
    public static void sortWith(Object[] array, Comparer comparer)
    {
        // Reorders the array in place; comparer.compare(a, b) > 0 ranks a above b.
        heapSortWith(array, comparer);
    }
    
    /**
     * Sorting array using the Heap sort algorithm.
     *
     * @param array Array to sort.
     * @param comparer Comparer for array.
     */
    private static void heapSortWith(Object[] array, Comparer comparer)
    {
        int looper;
        // heapSize is the index of the last element. An empty array gives -1, so no sift step
        // moves anything.
        int heapSize = array.length - 1;
        
        // Builds the heap from the middle index down to the root.
        for (looper = heapSize / 2; looper >= 0; --looper)
        {
            siftDownWith(array, looper, heapSize, comparer);
        }
        
        // Each pass swaps the root into index looper and sifts the rest, so the heap then ends at
        // looper - 1.
        for (looper = heapSize; looper > 0; --looper)
        {
            Object temp = array[0];
            array[0] = array[looper];
            array[looper] = temp;
            siftDownWith(array, 0, looper - 1, comparer);
        }
    }
    
    /**
     * Heap sort algorithm method called on array.
     *
     * @param array Array to sort.
     * @param offset Index of the element to sift down.
     * @param end Index of the last element of the heap.
     * @param comparer Comparer for array sorting.
     */
    private static void siftDownWith(Object[] array, int offset, int end, Comparer comparer)
    {
        boolean done = false;
        int child;
        Object temp;
        
        while ((offset*2 <= end) && (!done))
        {
            if (offset*2==end)
            {
                child = offset*2;
            }
            else if (comparer.compare(array[offset*2], array[offset*2+1]) > 0)
            {
                child = offset * 2;
            }
            else
            {
                child = offset * 2 + 1;
            }
            // Sifting stops once the element ranks no lower than the chosen child.
            if ((child < array.length) && (comparer.compare(array[offset], array[child]) < 0))
            {
                temp = array[offset];
                array[offset] = array[child];
                array[child] = temp;
                offset=child;
            }
            else
            {
                done = true;
            }
        }
    }

    /**
     * Reverse double elements on array.
     *
     * @param array Array to reverse.
     */
    public static void reverse(double [] array)
    {
        // Swaps mirrored pairs; the middle element of an odd-length array stays in place.
        for (int i = 0; i < array.length / 2; ++i)
        {
            double temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }
    
    /**
     * Sort double numbers array with Heap sort method.
     *
     * @param array Array to sort.
     */
    public static void sortDoubles(double[] array)
    {
        // Reorders the array in place, ranking by numeric value.
        heapSortDoubles(array);
    }
    
    /**
     * Sorting Double elements using Heap sort algorithm.
     *
     * @param array Array to sort.
     */
    private static void heapSortDoubles(double[] array)
    {
        int looper;
        int heapSize = array.length - 1;
        
        for (looper = heapSize / 2; looper >= 0; --looper)
        {
            siftDownDoubles(array, looper, heapSize);
        }
        
        // Same passes as heapSortWith, comparing with < and > instead of a Comparer.
        for (looper = heapSize; looper > 0; --looper)
        {
            double temp = array[0];
            array[0] = array[looper];
            array[looper] = temp;
            siftDownDoubles(array, 0, looper - 1);
        }
    }
    
    /**
     * Heap sort algorithm method called on array.
     *
     * @param array Array for sorting
     * @param offset Index of the element to sift down.
     * @param end Index of the last element of the heap.
     */
    private static void siftDownDoubles(double[] array, int offset, int end)
    {
        boolean done = false;
        int child;
        double temp;
        
        while ((offset * 2 <= end) && (!done))
        {
            if (offset * 2 == end)
            {
                child = offset * 2;
            }
            else if (array[offset * 2] > array[offset * 2 + 1])
            {
                child = offset * 2;
            }
            else
            {
                child = offset * 2 + 1;
            }
            if ((child < array.length) && (array[offset] < array[child]))
            {
                temp = array[offset];
                array[offset] = array[child];
                array[child] = temp;
                offset = child;
            }
            else
            {
                done = true;
            }
        }
    }
}
