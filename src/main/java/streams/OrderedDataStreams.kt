package streams

import java.io.DataInputStream
import java.io.DataOutputStream

typealias OrderedDataInputStream = DataInputStream

typealias OrderedDataOutputStream = DataOutputStream
