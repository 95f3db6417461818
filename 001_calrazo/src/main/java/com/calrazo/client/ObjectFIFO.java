package com.calrazo.client;

/**
 * A first in, first out queue of objects with a fixed capacity. add waits while the queue is
 * full and remove waits while it is empty.
 */
class ObjectFIFO
{
  private Object[] m_aoQueue;
  private int m_iHead;
  private int m_iSize;

  public ObjectFIFO(int _iCapacity)
  {
    m_aoQueue = new Object[_iCapacity];
  }

  public synchronized boolean isEmpty()
  {
    return m_iSize == 0;
  }

  public synchronized boolean isFull()
  {
    return m_iSize == m_aoQueue.length;
  }

  public synchronized void add(Object _oObject) throws InterruptedException
  {
    while (isFull())
      wait();
    m_aoQueue[(m_iHead + m_iSize) % m_aoQueue.length] = _oObject;
    m_iSize++;
    notifyAll();
  }

  /**
   * Takes the oldest object off the queue.
   */
  public synchronized Object remove() throws InterruptedException
  {
    while (isEmpty())
      wait();
    Object oObject = m_aoQueue[m_iHead];
    m_aoQueue[m_iHead] = null;
    m_iHead = (m_iHead + 1) % m_aoQueue.length;
    m_iSize--;
    notifyAll();
    return oObject;
  }
}
