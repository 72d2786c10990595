/*
 * Holds at most capacity entries and drops the least recently used one when a new key arrives at
 * the limit. A HashMap finds each key's node, and a doubly linked list keeps the nodes from most
 * recently used at the head to least recently used at the tail. put and get move the touched node
 * to the head, and every change updates the map and the list together while holding the instance
 * lock.
 */
package com.adventnet.sym.adsm.common.server.cache;

import java.util.HashMap;

public class LRUCache<K,V> implements Cache<K,V> {
    private final int capacity;
    private final DoublyLinkedList<K, V> nodeList;
    private final HashMap<K, Node<K, V>> keyVsNodeMap;
    public LRUCache(int capacity) {
        
        this.capacity = capacity;
        this.keyVsNodeMap = new HashMap<>();
        this.nodeList = new DoublyLinkedList<>();
    }

    @Override
    public void put(K key, V value) throws Exception {
        synchronized (this) {
            // Updating an existing key never evicts; it only replaces the value and marks the key
            // most recently used.
            if (keyVsNodeMap.containsKey(key)) {
                Node<K, V> node = keyVsNodeMap.get(key);
                node.value = value;
                nodeList.moveToHead(node);
            } else {
                Node<K, V> newNode = new Node<>(key, value);
                // Example: capacity 2 holding a then b (b newest); putting c evicts a. With
                // capacity 0 the check always passes, so at most one entry stays, replaced by each
                // new put.
                if (keyVsNodeMap.size() >= capacity) {
                    Node<K, V> tail = nodeList.removeTail();
                    if (tail != null) {
                        K removedKey = tail.key;
                        keyVsNodeMap.remove(removedKey);
                    }
                }
                nodeList.addToHead(newNode);
                keyVsNodeMap.put(key, newNode);
            }
        }
    }

    @Override
    public V get(K key) {
        synchronized (this) {
            if (!keyVsNodeMap.containsKey(key)) {
                return null;
            }
            Node<K, V> node = keyVsNodeMap.get(key);
            // A read counts as use, so it also reorders the list.
            nodeList.moveToHead(node);
            return node.value;
        }
    }

    @Override
    public synchronized V peek(K key) throws Exception {
        Node<K, V> node = keyVsNodeMap.get(key);
        return node != null ? node.value : null;
    }

    @Override
    public synchronized boolean containsKey(K key) {
        return keyVsNodeMap.containsKey(key);
    }

    @Override
    public synchronized V remove(K key) {
        if(!keyVsNodeMap.containsKey(key)){
            return null;
        }
        Node<K,V> node = keyVsNodeMap.get(key);
        nodeList.removeNode(node);
        keyVsNodeMap.remove(key);
        return node.value;
    }

    @Override
    public int size() {
        return keyVsNodeMap.size();
    }

    @Override
    public int getCapacity(){
        return this.capacity;
    }

    @Override
    public synchronized void clear(){
        keyVsNodeMap.clear();
        nodeList.clear(); 
    }

    @Override
    public String toString(){
        // Lists entries from most to least recently used, one per line.
        Node<K,V>current = nodeList.head;
        StringBuilder stringBuilder = new StringBuilder();
        while(current!= null){
            String cacheString = "(" + current.key + ", " + current.value + ")";
            stringBuilder.append(cacheString + "\n");
            current = current.next;

        }
        return stringBuilder.toString();
        
    }



    class Node<K, V> {
        K key;
        V value;
        Node<K, V> prev;
        Node<K, V> next;
        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
    /**
     * Head is the most recently used node and tail the least; both are null only when the list is
     * empty.
     */
    class DoublyLinkedList<K, V> {
        private Node<K, V> head;
        private Node<K, V> tail;
        public void addToHead(Node<K, V> node) {
            if(head==null){
                head = node;
                tail = node;
            }
            else{
                node.next = head;
                head.prev = node;
                head = node;
            }
        }
    
        public Node<K, V> removeTail() {
            if (tail == null) {
                return null;
            }
        
            Node<K, V> removedTail = tail;
            // The one-node case must clear both ends, or head would still point at the removed
            // node.
            if (head == tail) {
                head = null;
                tail = null;
            } else {
                tail = tail.prev;
                tail.next = null;
            }
        
            // Clears the back link so the evicted node keeps no reference into the list.
            removedTail.prev = null;
        
            return removedTail;
        }
        
    
        /**
         * Expects a node that is currently in this list; the head and tail cases move the ends,
         * while a middle node is unlinked from both neighbours.
         */
        public void removeNode(Node<K, V> node) {
            if (node == head) {
                head = node.next;  
                if (head != null) {
                    head.prev = null;  
                }
            } else if (node == tail) {  
                tail = node.prev;  
                if (tail != null) {
                    tail.next = null;  
                }
            } else {
                if (node.prev != null) {
                    node.prev.next = node.next;
                }
                if (node.next != null) {
                    node.next.prev = node.prev;
                }
            }
        
            node.next = null;
            node.prev = null;
        }
        

        public void moveToHead(Node<K, V> node) {
            // The head is already most recent, and unlinking and re-adding it would be wasted
            // work.
            if(node==head) return;
            removeNode(node);
            addToHead(node);        
        }   
        
        /**
         * Drops only the end references; the map is cleared separately in LRUCache.clear.
         */
        public void clear(){
            this.head = null;
            this.tail = null;
        }
    }
}
