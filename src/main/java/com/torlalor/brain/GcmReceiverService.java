package com.torlalor.brain;

public class GcmReceiverService
{
}
