package com.melrato.keybutler.ota.model;

/**
 * The gateway an agent belongs to (Agent.gateway). Nothing reads its fields.
 */
public class Gateway {
}
